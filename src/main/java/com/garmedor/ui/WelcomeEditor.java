/*
 * Shows the Welcome page as a read-only editor with one wrapping label. The label is filled with
 * the product name and version and sits on the list background colour. Saving does nothing and the
 * editor is never dirty, so the workbench never asks to save it.
 */
package com.garmedor.ui;

import com.garmedor.App;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.part.EditorPart;

/** The Welcome page: product name, version and how to start a comparison. */
public class WelcomeEditor extends EditorPart {

	public static final String ID = "com.garmedor.ui.WelcomeEditor";

	private Composite page;

	@Override
	public void init(IEditorSite site, IEditorInput input) {
		setSite(site);
		setInput(input);
		// The tab title comes from the input, which for the Welcome input is its localized title.
		setPartName(input.getName());
	}

	@Override
	public void createPartControl(Composite parent) {
		page = new Composite(parent, SWT.NONE);
		page.setLayout(new GridLayout());
		page.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		Label text = new Label(page, SWT.WRAP);
		text.setBackground(page.getBackground());
		// Filling horizontally gives the label a width, which a wrapping label needs to break its
		// lines.
		text.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// The message template receives the product name as its first argument and the program's
		// version as its second.
		text.setText(NLS.bind(UIMsg.WelcomeEditor_text, Platform.getProduct().getName(), App.instance().version()));
	}

	@Override
	public void setFocus() {
		page.setFocus();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
}
