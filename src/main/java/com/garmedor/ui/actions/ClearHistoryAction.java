/*
 * File > History > Clear: asks for confirmation, then empties the document boss's list of
 * comparisons. The application state is saved right after, so the next start does not bring the
 * list back.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.Msg;
import com.garmedor.ui.UIMsg;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;

/** File > History > Clear: forgets every remembered comparison, after asking. */
public class ClearHistoryAction extends Action {

	private final IWorkbenchWindow window;

	public ClearHistoryAction(IWorkbenchWindow window) {
		this.window = window;
		setId("clearHistory");
		DeltaAction.applyTexts(this, Msg.constructedKeyBundle(), "clearHistory.");
	}

	@Override
	public void run() {
		if (MessageDialog.openConfirm(window.getShell(), DeltaAction.title(this), UIMsg.History_clear)) {
			App.instance().docBoss().clear();
			// Saved only after clearing, so the stored state no longer holds the comparisons.
			App.instance().stateBoss().saveState();
		}
	}
}
