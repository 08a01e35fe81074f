package com.garmedor.script;

/** The sides of a comparison: REF is the common ancestor of a three-way comparison. */
public enum Role {
	REF, ONE, TWO;

	public static int count() {
		return values().length;
	}

	/** Index of the role (title0 = REF, title1 = ONE, title2 = TWO). */
	public int toInt() {
		return ordinal();
	}
}
