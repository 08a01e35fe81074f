/*
 * Static helpers over the Eclipse workbench, shared by the views, editors and actions. They find
 * the window to work in and collect the compare views and the compare or script editors of its
 * active page by part id. They close or hide those parts across all windows, adjust the window
 * trim, and report out-of-memory errors on the UI thread. They also hold the action bar advisor in
 * one static field, set by whoever opens a window and read by code that needs it.
 */
package com.garmedor.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.menu.MToolControl;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;

public final class UiUtil {

	public static final String COMPARE_VIEW_ID = "com.garmedor.ui.CompareView";
	public static final String COMPARE_EDITOR_ID = "com.garmedor.ui.CompareEditor";
	public static final String SCRIPT_EDITOR_ID = "com.garmedor.ui.ScriptEditor";
	/** Shell data key of the flag that the update check was started. */
	public static final String CHECK_FOR_UPDATES_IS_RUN_KEY = "com.garmedor.checkForUpdatesIsRun";

	/**
	 * Static and shared by every window: it holds whichever advisor was set last.
	 */
	private static ActionBarAdvisor actionAdvisor;

	private UiUtil() {
	}

	/** The active workbench window, else the first one (the program may be in the background). */
	public static IWorkbenchWindow getActiveWindow() {
		if (!PlatformUI.isWorkbenchRunning())
			return null;
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
		// For example, with no active window and two open windows this returns the first; with no
		// windows at all it returns null.
		return window != null || windows.length == 0 ? window : windows[0];
	}

	public static Shell getActiveWindowShell() {
		IWorkbenchWindow window = getActiveWindow();
		return window != null ? window.getShell() : null;
	}

	/** Tells of an OutOfMemoryError; callable from any thread. */
	public static void showOutOfMemoryError() {
		// asyncExec queues the dialog on the UI thread and returns at once, so a background thread
		// can call this. Without a workbench the default display is used.
		Display display = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : Display.getDefault();
		display.asyncExec(() -> MessageDialog.openError(getActiveWindowShell(), UIMsg.OutOfMemory_title,
				UIMsg.OutOfMemory_message));
	}

	/** Hides the Quick Access search field of the window trim. */
	public static void removeQuickAccessFromTrimBar() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		EModelService models = workbench.getService(EModelService.class);
		MApplication application = workbench.getService(MApplication.class);
		if (models != null && application != null) {
			// Every tool control with that id anywhere in the application model is hidden, not
			// only the one in the current window.
			for (MToolControl control : models.findElements(application, "SearchField", MToolControl.class, null))
				control.setToBeRendered(false);
		}
	}

	public static List<IViewPart> getCompareViews(IWorkbenchWindow window) {
		List<IViewPart> views = new ArrayList<>();
		IWorkbenchPage page = window.getActivePage();
		if (page != null) {
			for (IViewReference ref : page.getViewReferences()) {
				// restored by the workbench from the last session too: created here so that cleanups see them
				IViewPart view = COMPARE_VIEW_ID.equals(ref.getId()) ? ref.getView(true) : null;
				if (view instanceof CompareView)
					views.add(view);
			}
		}
		return views;
	}

	public static List<IEditorPart> getCompareEditors(IWorkbenchWindow window) {
		return getEditors(window, COMPARE_EDITOR_ID);
	}

	public static List<IEditorPart> getScriptEditors(IWorkbenchWindow window) {
		return getEditors(window, SCRIPT_EDITOR_ID);
	}

	private static List<IEditorPart> getEditors(IWorkbenchWindow window, String editorId) {
		List<IEditorPart> editors = new ArrayList<>();
		IWorkbenchPage page = window.getActivePage();
		if (page != null) {
			for (IEditorReference ref : page.getEditorReferences()) {
				// Passing false does not restore editors that have not been created yet, so such
				// editors are left out of the list.
				IEditorPart editor = editorId.equals(ref.getId()) ? ref.getEditor(false) : null;
				if (editor != null)
					editors.add(editor);
			}
		}
		return editors;
	}

	public static void enableDialogHelp() {
		TrayDialog.setDialogHelpAvailable(true);
	}

	/** The action bar advisor of the window being opened. */
	public static ActionBarAdvisor actionAdvisor() {
		return actionAdvisor;
	}

	public static void setActionAdvisor(ActionBarAdvisor advisor) {
		actionAdvisor = advisor;
	}

	public static void closeAllEditors(boolean save) {
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			// Windows without an active page are skipped; the save flag decides whether unsaved
			// editors ask to be saved.
			if (window.getActivePage() != null)
				window.getActivePage().closeAllEditors(save);
		}
	}

	/** Closes the views of that id so that the workbench does not keep them: documents reopen them. */
	public static void removePlaceholders(String viewId) {
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			IWorkbenchPage page = window.getActivePage();
			if (page != null) {
				for (IViewReference ref : page.getViewReferences()) {
					// Each matching view of each window's active page is hidden.
					if (viewId.equals(ref.getId()))
						page.hideView(ref);
				}
			}
		}
	}
}
