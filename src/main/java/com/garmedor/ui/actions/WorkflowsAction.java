/*
 * Lists the .js files of the instance area's workflows folder as a menu whose items open a
 * workflow and run it. The action itself opens the first workflow without running it. When the
 * folder holds no scripts, run shows a dialog naming the folder, and the menu gets a single item
 * that does the same. The toolbar copy of the action uses the id workflowsTB.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.script.ScriptBoss;
import com.garmedor.ui.UIMsg;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbenchWindow;

/** The workflows: the *.js files of the "workflows" folder in the instance area; its menu runs one. */
public class WorkflowsAction extends Action implements IMenuListener2 {

	private final IWorkbenchWindow window;

	public WorkflowsAction(ResourceBundle bundle, IWorkbenchWindow window, boolean toolbar) {
		this.window = window;
		setId(toolbar ? "workflowsTB" : "workflows");
		DeltaAction.applyTexts(this, bundle, getId() + ".");
	}

	private static Path folder() {
		return ScriptBoss.instanceFolder("workflows");
	}

	/**
	 * The folder is read again on each call, so scripts added while the program runs appear, and
	 * an IO failure becomes unchecked.
	 */
	private static List<Path> workflows() {
		try (Stream<Path> files = Files.list(folder())) {
			// The paths are sorted in natural path order, e.g. a.js comes before b.js.
			return files.filter(f -> f.toString().endsWith(".js")).sorted().toList();
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/** Opens the first workflow, or tells where to put them. */
	@Override
	public void run() {
		List<Path> workflows = workflows();
		if (workflows.isEmpty())
			MessageDialog.openInformation(window.getShell(), getText(), NLS.bind(UIMsg.Workflows_none, folder()));
		else
			App.instance().scriptBoss().openScript(workflows.get(0).toString(), true);
	}

	@Override
	public void menuAboutToShow(IMenuManager manager) {
		for (Path file : workflows()) {
			// Menu items open the script with false and then run it at once, unlike run, which
			// opens the first workflow with true and does not run it.
			manager.add(OpenScriptAction.item(file.getFileName().toString(), file.toString(),
					() -> App.instance().scriptBoss().openScript(file.toString(), false).runScript()));
		}
		// An empty menu gets one item, with no path, that calls run, which shows the dialog naming
		// the folder.
		if (manager.isEmpty())
			manager.add(OpenScriptAction.item(NLS.bind(UIMsg.Workflows_none, folder()), null, this::run));
	}

	@Override
	public void menuAboutToHide(IMenuManager manager) {
		// the menu managers remove the items themselves when shown again
	}
}
