/*
 * Opens the workbench Preferences dialog with GarmeDor's PrefsPage selected. It uses this action's
 * window shell, or, through the static open, any shell a caller supplies.
 */
package com.garmedor.ui.actions;

import com.garmedor.Msg;
import com.garmedor.ui.PrefsPage;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.dialogs.PreferencesUtil;

/** Edit > Preferences: the Preferences dialog on GarmeDor's page. */
public class OpenPrefsAction extends Action {

	private final IWorkbenchWindow window;

	public OpenPrefsAction(IWorkbenchWindow window) {
		this.window = window;
		setId("openPrefs");
		DeltaAction.applyTexts(this, Msg.constructedKeyBundle(), "openPrefs.");
	}

	@Override
	public void run() {
		open(window.getShell());
	}

	public static void open(Shell shell) {
		// The dialog is modal, so open blocks until it closes.
		PreferencesUtil.createPreferenceDialogOn(shell, PrefsPage.ID, null, null).open();
	}
}
