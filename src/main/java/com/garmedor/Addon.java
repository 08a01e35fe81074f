package com.garmedor;

/** What the user runs: the edition of GarmeDor. */
public record Addon(Edition edition) {

	public enum Edition {
		STANDARD, TRIAL
	}
}
