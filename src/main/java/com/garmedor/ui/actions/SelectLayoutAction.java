package com.garmedor.ui.actions;

import com.garmedor.ui.DeltaView;
import com.norvabex.io.FileType;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchWindow;

/** "switchLayout": toggles the active text comparison between two and three panes. */
public class SelectLayoutAction extends DeltaAction {

	public SelectLayoutAction(ResourceBundle bundle, IWorkbenchWindow window, IActionAccessor actions) {
		super(window, "switchLayout", bundle, "switchLayout.", IAction.AS_PUSH_BUTTON);
	}

	/** A text comparison is active. */
	static boolean canSwitch(DeltaView view) {
		return view != null && view.getInput().fileType() == FileType.FILE;
	}

	@Override
	protected boolean canRun(DeltaView view) {
		return canSwitch(view);
	}

	@Override
	public void run() {
		view().setThreePane(!view().isThreePane());
	}
}
