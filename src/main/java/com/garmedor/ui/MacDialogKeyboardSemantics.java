/*
 * On macOS, Command-Period closes the active dialog. A display-wide key filter sees each key press
 * before the focused widget does. On other systems nothing is installed.
 */
package com.garmedor.ui;

import com.norvabex.util.OS;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** macOS: Command-Period cancels the active dialog, as in native Mac dialogs. */
public final class MacDialogKeyboardSemantics {

	private MacDialogKeyboardSemantics() {
	}

	public static void installIfMac(Display display) {
		if (!OS.OSX)
			return;
		display.addFilter(SWT.KeyDown, e -> {
			Shell shell = display.getActiveShell();
			// Only shells with a parent are closed, so a top-level workbench window is never
			// closed this way. Clearing doit keeps the period from reaching the focused widget.
			if (e.character == '.' && (e.stateMask & SWT.COMMAND) != 0 && shell != null && shell.getParent() != null) {
				e.doit = false;
				shell.close();
			}
		});
	}
}
