/*
 * Stand-in for the AdWhirl ad library's targeting settings. They are kept and sent nowhere; no
 * ads are shown.
 */
package com.adwhirl;

public class AdWhirlTargeting {

	/**
	 * Only UNKNOWN exists here; AdWhirl also defines MALE and FEMALE.
	 */
	public enum Gender {
		UNKNOWN
	}

	private static int age;
	private static Gender gender;
	private static String keywords;
	private static boolean testMode;

	public static void setAge(int a) {
		age = a;
	}

	public static void setGender(Gender g) {
		gender = g;
	}

	public static void setKeywords(String k) {
		keywords = k;
	}

	public static void setTestMode(boolean t) {
		testMode = t;
	}
}
