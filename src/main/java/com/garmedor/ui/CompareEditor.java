/*
 * Hosts a DeltaView inside an editor. init only records the site and the input; createPartControl
 * builds the view and gives it the document carried by the Input. The view's change callback
 * renames the editor and fires a dirty-state event. Save, dirty state, focus and the DeltaView
 * adapter all go through to that view.
 */
package com.garmedor.ui;

import com.garmedor.interfaces.IDeltaDoc;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.part.EditorPart;

/** A comparison in an editor (e.g. an empty one whose sides are then opened). */
public class CompareEditor extends EditorPart {

	/** The input of a compare editor: its document. */
	public static class Input implements PlainEditorInput {
		private final IDeltaDoc doc;

		public Input(IDeltaDoc doc) {
			this.doc = doc;
		}

		@Override
		public String getName() {
			return doc.displayName();
		}

		@Override
		public String getToolTipText() {
			return doc.getName();
		}
	}

	private DeltaView deltaView;

	@Override
	public void init(IEditorSite site, IEditorInput input) {
		setSite(site);
		setInput(input);
	}

	@Override
	public void createPartControl(Composite parent) {
		deltaView = new DeltaView(this, parent, this::changed);
		DeltaView.setActionHandlers(getEditorSite().getActionBars());
		// The cast requires the editor input to be this class's Input; any other IEditorInput
		// fails here with ClassCastException.
		deltaView.setInput(((Input) getEditorInput()).doc);
	}

	/** "left <-> right" (the titles given with -title win). */
	public String getFullTitle() {
		return deltaView.fullTitle();
	}

	private void changed() {
		// An empty title keeps the previous name and tooltip, but the dirty event still fires.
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
		// The workbench can ask before createPartControl has built the view; a null view counts as
		// clean.
		return deltaView != null && deltaView.isDirty();
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
}
