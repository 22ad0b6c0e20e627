package com.norlelin.norskradio;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
