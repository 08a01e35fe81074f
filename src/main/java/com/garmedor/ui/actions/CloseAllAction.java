package com.garmedor.ui.actions;

import com.garmedor.ui.DeltaView;
import com.garmedor.ui.UiUtil;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorPart;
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
		for (IViewPart view : UiUtil.getCompareViews(window))
			page.hideView(view);
		updateAll();
	}
}
