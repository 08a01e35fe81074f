/*
 * Argument guards that return the checked value, so they can be used inline, and throw
 * IllegalArgumentException naming the argument.
 */
package com.norvabex.util;

public final class Checker {

	private Checker() {
	}

	public static <T> T notNull(T value, String name) {
		if (value == null)
			throw new IllegalArgumentException(name + " must not be null");
		return value;
	}

	public static String notEmpty(String value, String name) {
		// notNull runs first, so a null value fails with the null message, not the empty one.
		if (notNull(value, name).isEmpty())
			throw new IllegalArgumentException(name + " must not be empty");
		return value;
	}
}
