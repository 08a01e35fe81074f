/*
 * Opens comparison documents in the workbench and remembers which comparison view is active.
 * Creating a document goes through the document boss and then viewDoc. viewDoc reuses the active
 * window's view for that document or opens a new compare view. It marks the document as having an
 * open view and stamps its last use. The workbench's part activation and closing callbacks keep
 * the active field current and refresh every action's state.
 */
package com.garmedor.ui;

import com.garmedor.App;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IViewBoss;
import com.garmedor.script.Role;
import com.garmedor.ui.actions.DeltaAction;
import com.norvabex.io.ContentType;

import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/** Opens documents in compare views (one per document) and editors of the active window; tracks the active one. */
public class ViewBoss implements IViewBoss {

	private DeltaView active;
	/**
	 * Counts views opened so far and supplies their secondary ids: the first is "doc1", the next
	 * "doc2", so each document gets its own view instance.
	 */
	private int viewCount;

	@Override
	public IDeltaDoc createDocView(Map<Role, UriInfo> uriInfos, Object windows, Object windowsDocsFile,
			boolean makeVisible, UriInfo merged, boolean startDiffEnabled, boolean useActiveWindow) {
		// With no sides there is nothing to compare, so no document is created.
		if (uriInfos.isEmpty())
			return null;
		IDeltaDoc doc = App.instance().docBoss().create(uriInfos, merged);
		viewDoc(doc, true);
		return doc;
	}

	@Override
	public void viewDoc(IDeltaDoc doc, boolean activate) {
		viewDoc(doc, activate, null);
	}

	@Override
	public void viewDoc(IDeltaDoc doc, boolean activate, Consumer<DeltaView> onLoaded) {
		IWorkbenchWindow window = UiUtil.getActiveWindow();
		IWorkbenchPage page = window != null ? window.getActivePage() : null;
		CompareView view = null;
		if (page != null) {
			for (IViewPart part : UiUtil.getCompareViews(window)) {
				// Documents are matched by identity. When several views hold the same document,
				// the last one found is used.
				if (((CompareView) part).deltaDoc() == doc)
					view = (CompareView) part;
			}
			try {
				if (view == null) {
					// A new view is only opened after the document has loaded and compared, so the
					// view receives a document that is ready.
					doc.load();
					doc.compare();
					view = (CompareView) page.showView(CompareView.ID, "doc" + ++viewCount,
							activate ? IWorkbenchPage.VIEW_ACTIVATE : IWorkbenchPage.VIEW_VISIBLE);
					view.setInput(doc);
				} else if (activate) {
					page.activate(view);
				} else {
					page.bringToTop(view);
				}
			} catch (PartInitException ex) {
				// Failing to open the view is turned into an unchecked exception, so the open-view
				// flag and last-use stamp below are not set.
				throw new IllegalStateException(ex);
			}
			doc.setHasOpenView(true);
			doc.setLastUsed(System.currentTimeMillis());
		}
		if (onLoaded != null)
			onLoaded.accept(view != null ? view.getAdapter(DeltaView.class) : null);
	}

	/** An empty compare editor; its sides are then chosen with Open. */
	@Override
	public void openCompareEditor(ContentType type) {
		IDeltaDoc doc = App.instance().docBoss().create(Map.of(), null);
		try {
			UiUtil.getActiveWindow().getActivePage().openEditor(new CompareEditor.Input(doc), UiUtil.COMPARE_EDITOR_ID);
		} catch (PartInitException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public void setActiveWorkbenchPart(IWorkbenchPart part) {
		// Parts that do not adapt to DeltaView leave the active view unchanged; the actions are
		// refreshed anyway.
		DeltaView view = part != null ? part.getAdapter(DeltaView.class) : null;
		if (view != null) {
			active = view;
			view.getInput().setLastUsed(System.currentTimeMillis());
			view.updateEdits();
		}
		DeltaAction.updateAll();
	}

	/** The comparisons open at exit stay marked open, so that they reopen next start. */
	@Override
	public void partClosed(IWorkbenchPart part) {
		DeltaView view = part != null ? part.getAdapter(DeltaView.class) : null;
		if (view == null)
			return;
		if (view == active)
			active = null;
		// While the workbench shuts down the flag is kept true.
		if (!PlatformUI.getWorkbench().isClosing())
			view.getInput().setHasOpenView(false);
		DeltaAction.updateAll();
	}

	@Override
	public DeltaView activeDeltaView() {
		return active;
	}
}
