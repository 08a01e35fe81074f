/*
 * Runs the active comparison again through its view's controller. The menu and toolbar variants
 * differ only in id and text prefix.
 */
package com.garmedor.ui.actions;

import com.garmedor.ui.DeltaView;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchWindow;

/** Compares the active comparison again from its files. */
public class CompareAction extends DeltaAction {

	public CompareAction(ResourceBundle bundle, IWorkbenchWindow window, boolean isToolBarAction) {
		super(window, isToolBarAction ? "compareTB" : "compare", bundle, isToolBarAction ? "compareTB." : "compare.",
				IAction.AS_PUSH_BUTTON);
	}

	@Override
	protected boolean canRun(DeltaView view) {
		// The action is disabled with no active view, no input or an empty one, or while the
		// controller is still working.
		return view != null && view.getInput() != null && !view.getInput().isEmpty() && !view.controller().isWorking();
	}

	@Override
	public void run() {
		// The check is repeated here, so a call made when the action should be disabled does
		// nothing.
		if (canRun(view()))
			view().controller().compareAgain();
	}
}
