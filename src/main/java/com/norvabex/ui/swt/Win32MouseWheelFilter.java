package com.norvabex.ui.swt;

import org.eclipse.swt.widgets.Display;

/** Windows only (scrolls the control under the mouse); nothing to install on other systems. */
public class Win32MouseWheelFilter {

	public Win32MouseWheelFilter(Display display) {
	}
}
