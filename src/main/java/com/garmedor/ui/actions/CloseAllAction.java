package com.garmedor.ui.actions;

import com.garmedor.ui.DeltaView;
import com.garmedor.ui.UiUtil;

import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

/** Closes every comparison (views and editors) of the window; unsaved sides are offered for saving. */
public class CloseAllAction extends DeltaAction {

	public CloseAllAction(ResourceBundle bundle, String prefix, IWorkbenchWindow window) {
		super(window, "closeAll", bundle, prefix, IAction.AS_PUSH_BUTTON);
	}

	@Override
	protected boolean canRun(DeltaView view) {
		return !UiUtil.getCompareViews(window).isEmpty() || !UiUtil.getCompareEditors(window).isEmpty();
	}

	@Override
	public void run() {
		IWorkbenchPage page = window.getActivePage();
		for (IEditorPart editor : UiUtil.getCompareEditors(window)) {
			if (!page.closeEditor(editor, true))
				return;
		}
		List<IViewPart> views = UiUtil.getCompareViews(window);
		views.sort(Comparator.comparing(view -> !((ISaveablePart) view).isDirty())); // unsaved first: Cancel closes no other view
		for (IViewPart view : views) {
			page.hideView(view);
			if (((ISaveablePart) view).isDirty()) // still unsaved: the save question was cancelled
				return;
		}
		updateAll();
	}
}
