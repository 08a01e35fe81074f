/*
 * Asks the user for a licence key in an input dialog, then passes the trimmed key to the
 * AddonInfoRegisterer instance under a busy cursor. The outcome (refused, queued or accepted) is
 * reported in a message dialog.
 */
package com.garmedor.ui.actions;

import com.garmedor.AddonInfoRegisterer;
import com.garmedor.Msg;
import com.garmedor.ui.UIMsg;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

/** Help > Install License: sends a key to the licence server; the edition stays what it is. */
public class InstallLicenseAction extends Action {

	private final IWorkbenchWindow window;

	public InstallLicenseAction(IWorkbenchWindow window) {
		this.window = window;
		setId("installLicense");
		DeltaAction.applyTexts(this, Msg.constructedKeyBundle(), "installLicense.");
	}

	@Override
	public void run() {
		Shell shell = window.getShell();
		InputDialog dialog = new InputDialog(shell, UIMsg.License_title, UIMsg.License_prompt, "",
				s -> s.isBlank() ? "" : null);
		if (dialog.open() != Window.OK)
			return;
		// A one-element array, since the lambda cannot assign a local variable; showWhile runs the
		// registration on the calling thread before it returns.
		AddonInfoRegisterer.Result[] result = new AddonInfoRegisterer.Result[1];
		BusyIndicator.showWhile(shell.getDisplay(),
				() -> result[0] = AddonInfoRegisterer.instance().register(dialog.getValue().trim()));
		switch (result[0]) {
		case REFUSED -> MessageDialog.openError(shell, UIMsg.License_title, UIMsg.License_refused);
		case QUEUED -> MessageDialog.openInformation(shell, UIMsg.License_title, UIMsg.License_queued);
		case ACCEPTED -> MessageDialog.openInformation(shell, UIMsg.License_title, UIMsg.License_received);
		}
	}
}
