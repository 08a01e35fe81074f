/*
 * Edits a script document as plain monospaced text. The Input record carries the document. init
 * takes the document from the input, and createPartControl shows its text. After that, every
 * keystroke copies the whole text back into the document and marks the editor dirty. Saving writes
 * the document's own file, or goes through Save As when there is none. Save As picks a path,
 * passes the document to the script boss, and then saves.
 */
package com.garmedor.ui;

import com.garmedor.App;
import com.garmedor.script.ScriptBoss;
import com.garmedor.script.ScriptDoc;
import com.garmedor.ui.actions.DeltaAction;

import java.nio.file.Path;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.part.EditorPart;

/** A plain text editor on a script document; saving writes its file. */
public class ScriptEditor extends EditorPart {

	/** The editor input: the script document (equal inputs share one editor). */
	public record Input(ScriptDoc doc) implements PlainEditorInput {
		/**
		 * As a record, two inputs are equal when they hold the same document, which lets the
		 * workbench reuse an open editor for it.
		 */
		@Override
		public String getName() {
			return doc.name();
		}

		@Override
		public String getToolTipText() {
			return doc.file() != null ? doc.file().toString() : doc.name();
		}
	}

	private ScriptDoc doc;
	private StyledText text;
	private boolean dirty;

	public ScriptDoc doc() {
		return doc;
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) {
		setSite(site);
		setInput(input);
		// Only Input is handled here; any other input type fails this cast.
		doc = ((Input) input).doc();
		setPartName(doc.name());
	}

	@Override
	public void createPartControl(Composite parent) {
		text = new StyledText(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		text.setFont(JFaceResources.getTextFont());
		// The text is set before the modify listener is added, so loading the document does not
		// mark the editor dirty.
		text.setText(doc.text());
		text.addModifyListener(e -> {
			doc.setText(text.getText());
			setDirty(true);
		});
	}

	private void setDirty(boolean dirty) {
		// The property event and the action update fire only on a real change, not on every
		// keystroke.
		if (this.dirty != dirty) {
			this.dirty = dirty;
			firePropertyChange(PROP_DIRTY);
			DeltaAction.updateAll(); // File > Save
		}
	}

	@Override
	public void setFocus() {
		text.setFocus();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		if (doc.file() == null) {
			doSaveAs();
			// A cancelled file dialog leaves the document without a file. Cancelling the monitor
			// tells the caller, for example a close that asked to save, that nothing was saved.
			if (doc.file() == null && monitor != null)
				monitor.setCanceled(true);
		} else {
			doc.save();
			setDirty(false);
		}
	}

	@Override
	public void doSaveAs() {
		FileDialog dialog = new FileDialog(getSite().getShell(), SWT.SAVE);
		dialog.setFilterExtensions(new String[] { "*.js", "*" });
		// With overwrite on, the dialog asks before replacing an existing file.
		dialog.setOverwrite(true);
		String file = dialog.open();
		if (file != null) {
			doc.setFile(Path.of(file));
			((ScriptBoss) App.instance().scriptBoss()).touch(doc);
			setPartName(doc.name());
			// The document now has a file, so this call takes the branch that writes and clears
			// the dirty flag.
			doSave(null);
		}
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}
}
