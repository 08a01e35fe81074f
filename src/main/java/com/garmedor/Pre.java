package com.garmedor;

/** State formats, see {@link StateBoss#is(Pre)}: V_1993 = a state written before 1.9.93 (format 1993). */
public enum Pre {
	/**
	 * The name after "V_" is compared with the file's format string.
	 */
	V_1993
}
