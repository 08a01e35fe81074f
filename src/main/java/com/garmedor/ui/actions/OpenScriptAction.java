package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.Msg;
import com.garmedor.interfaces.IScriptDoc;
import com.garmedor.script.ScriptDoc;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * (window, false) is "newScript": opens an empty script editor. (window, true) is "openScript": opens a
 * script file the user picks; in the Script menu the recent scripts follow it.
 */
public class OpenScriptAction extends Action implements IMenuListener2 {

	private final IWorkbenchWindow window;
	private final boolean open;
	private final List<IContributionItem> recent = new ArrayList<>();

	public OpenScriptAction(IWorkbenchWindow window, boolean open) {
		this.window = window;
		this.open = open;
		setId(open ? "openScript" : "newScript");
		DeltaAction.applyTexts(this, Msg.constructedKeyBundle(), getId() + ".");
	}

	@Override
	public void run() {
		String file = null;
		if (open) {
			FileDialog dialog = new FileDialog(window.getShell(), SWT.OPEN);
			dialog.setFilterExtensions(new String[] { "*.js", "*" });
			file = dialog.open();
			if (file == null)
				return;
		}
		App.instance().scriptBoss().openScript(file, true);
	}

	/** Adds the recent scripts after this action ("openScript" only). */
	@Override
	public void menuAboutToShow(IMenuManager manager) {
		if (!open)
			return;
		for (IScriptDoc doc : App.instance().scriptBoss().scriptDocs()) {
			String file = ((ScriptDoc) doc).file().toString();
			IContributionItem item = item((recent.size() + 1) + " " + ((ScriptDoc) doc).name(), file,
					() -> App.instance().scriptBoss().openScript(file, true));
			recent.add(item);
			manager.add(item);
		}
	}

	@Override
	public void menuAboutToHide(IMenuManager manager) {
		recent.forEach(manager::remove);
		recent.clear();
	}

	/** A menu item that runs the code; the text is shown as is. */
	static IContributionItem item(String text, String tooltip, Runnable run) {
		Action action = new Action(text.replace("&", "&&")) {
			@Override
			public void run() {
				run.run();
			}
		};
		action.setToolTipText(tooltip);
		return new ActionContributionItem(action);
	}
}
