/*
 * Runs the script of a script editor. It uses the active editor when that is a script editor,
 * otherwise the first one UiUtil lists, and otherwise shows an information dialog saying there is
 * none.
 */
package com.garmedor.ui.actions;

import com.garmedor.Msg;
import com.garmedor.ui.ScriptEditor;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;

/** Runs the script of the active script editor (else of the first one); its output shows in the Console. */
public class RunScriptAction extends Action {

	private final IWorkbenchWindow window;

	public RunScriptAction(IWorkbenchWindow window) {
		this.window = window;
		setId(ActionMaker.RUN_SCRIPT.getId());
		// The id and the texts come from the RUN_SCRIPT entry of the constructed-key bundle.
		DeltaAction.applyTexts(this, Msg.constructedKeyBundle(), getId() + ".");
	}

	@Override
	public void run() {
		IEditorPart editor = window.getActivePage().getActiveEditor();
		List<IEditorPart> editors = UiUtil.getScriptEditors(window);
		// The fallback is used only when the active editor is not a script editor.
		if (!(editor instanceof ScriptEditor) && !editors.isEmpty())
			editor = editors.get(0);
		if (editor instanceof ScriptEditor)
			((ScriptEditor) editor).doc().runScript();
		else
			MessageDialog.openInformation(window.getShell(), getText(), UIMsg.Script_noEditor);
	}
}
