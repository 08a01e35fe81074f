/*
 * Cancels the compare running in the active comparison view. The constructor flag picks the
 * toolbar id cancelTB or the menu id cancel.
 */
package com.garmedor.ui.actions;

import com.garmedor.ui.DeltaView;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchWindow;

/** Stops the running compare of the active comparison. */
public class StopAction extends DeltaAction {

	public StopAction(ResourceBundle bundle, IWorkbenchWindow window, boolean isToolBarAction) {
		super(window, isToolBarAction ? "cancelTB" : "cancel", bundle, isToolBarAction ? "cancelTB." : "cancel.",
				IAction.AS_PUSH_BUTTON);
	}

	@Override
	protected boolean canRun(DeltaView view) {
		return view != null && view.getInput() != null && view.controller().isWorking();
	}

	@Override
	public void run() {
		// canRun is checked again because the compare may have finished after enablement was last
		// computed.
		if (canRun(view()))
			view().controller().stop();
	}
}
