package com.garmedor.ui.actions;

import com.garmedor.internal.script.ui.ScriptDebugUi;

import java.util.ResourceBundle;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;

/** Window > Show Console: the Console view with the scripts' console. */
public class ShowConsoleAction extends Action {

	public ShowConsoleAction(ResourceBundle bundle, IWorkbenchWindow window) {
		setId("showConsole");
		DeltaAction.applyTexts(this, bundle, getId() + ".");
	}

	@Override
	public void run() {
		ScriptDebugUi.get().show();
	}
}
