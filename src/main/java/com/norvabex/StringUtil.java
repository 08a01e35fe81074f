/*
 * Static string helpers that treat null as the empty string.
 */
package com.norvabex;

public final class StringUtil {

	private StringUtil() {
	}

	/** The string, or "" for null. */
	public static String makeSafe(String s) {
		return s == null ? "" : s;
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
