package com.norvabex.io;

public final class StreamUtil {

	private StreamUtil() {
	}

	/** Closes c, ignoring null and any exception. */
	public static void closeSilently(AutoCloseable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				// silently
			}
		}
	}
}
