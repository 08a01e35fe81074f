package com.garmedor.ui;

import com.garmedor.DeltaDoc;
import com.garmedor.interfaces.IDeltaDoc;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.part.ViewPart;

/** A comparison in a view; one view per document (secondary id), opened by ViewBoss. */
public class CompareView extends ViewPart implements ISaveablePart {

	public static final String ID = UiUtil.COMPARE_VIEW_ID;

	private DeltaView deltaView;
	private boolean closed;

	@Override
	public void createPartControl(Composite parent) {
		deltaView = new DeltaView(this, parent, this::changed);
		DeltaView.setActionHandlers(getViewSite().getActionBars());
		deltaView.setInput(new DeltaDoc(Map.of(), null)); // empty until ViewBoss gives the document
	}

	public void setInput(IDeltaDoc doc) {
		deltaView.setInput(doc);
	}

	public IDeltaDoc deltaDoc() {
		return deltaView.getInput();
	}

	/** "left <-> right" (the titles given with -title win). */
	public String getFullTitle() {
		return deltaView.fullTitle();
	}

	private void changed() {
		if (!getFullTitle().isEmpty()) {
			setPartName(getFullTitle());
			setTitleToolTip(getFullTitle());
		}
		firePropertyChange(PROP_DIRTY);
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return adapter == DeltaView.class ? adapter.cast(deltaView) : super.getAdapter(adapter);
	}

	@Override
	public void setFocus() {
		deltaView.setFocus();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		deltaView.doSave();
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		return !closed && deltaView != null && deltaView.isDirty();
	}

	/** A closed view stays in the workbench model: it must no longer count as unsaved there (e.g. after Don't Save). */
	@Override
	public void dispose() {
		closed = true;
		firePropertyChange(PROP_DIRTY);
		super.dispose();
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		return isDirty();
	}
}
