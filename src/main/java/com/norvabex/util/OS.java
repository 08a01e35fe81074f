/*
 * Platform flags computed once at class load from the os.name property and SWT's windowing
 * platform name.
 */
package com.norvabex.util;

import org.eclipse.swt.SWT;

public final class OS {

	private static final String WS = SWT.getPlatform();

	/**
	 * When os.name is missing, the empty default leaves both OSX and WIN false.
	 */
	public static final boolean OSX = System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	public static final boolean WIN = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	public static final boolean COCOA = "cocoa".equals(WS);

	private OS() {
	}
}
