/*
 * Stand-in for the AdWhirl ad library's configuration manager. It fetches no configuration and
 * shows no ads.
 */
package com.adwhirl;

public class AdWhirlManager {

	private static long configExpireTimeout;

	/**
	 * The timeout is stored here and never read.
	 */
	public static void setConfigExpireTimeout(long timeout) {
		configExpireTimeout = timeout;
	}
}
