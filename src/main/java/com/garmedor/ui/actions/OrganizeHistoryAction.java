/*
 * Shows the remembered comparisons in a resizable, multi-select list. Open, or a double-click,
 * closes the dialog and views each selected comparison. Remove drops the selection from the
 * history and saves the state while the dialog stays open, and Close just closes. The list rows
 * and the docs copy stay index-aligned, which is what ties a selected row to its document.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.Msg;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.ui.UIMsg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

/** File > History > Organize: lists the remembered comparisons, most recent first, to reopen or remove. */
public class OrganizeHistoryAction extends Action {

	/**
	 * Client ids sit above the standard dialog button ids, so these two cannot collide with Close.
	 */
	private static final int OPEN_ID = IDialogConstants.CLIENT_ID;
	private static final int REMOVE_ID = IDialogConstants.CLIENT_ID + 1;

	private final IWorkbenchWindow window;

	public OrganizeHistoryAction(IWorkbenchWindow window) {
		this.window = window;
		setId("organizeHistory");
		DeltaAction.applyTexts(this, Msg.constructedKeyBundle(), "organizeHistory.");
	}

	@Override
	public void run() {
		List<IDeltaDoc> docs = new ArrayList<>(App.instance().docBoss().all());
		// A null comparator sorts by the documents' natural ordering.
		docs.sort(null); // most recent first
		new Dialog(window.getShell()) {
			private org.eclipse.swt.widgets.List list;

			@Override
			protected void configureShell(Shell shell) {
				super.configureShell(shell);
				shell.setText(DeltaAction.title(OrganizeHistoryAction.this));
			}

			@Override
			protected boolean isResizable() {
				return true;
			}

			@Override
			protected Control createDialogArea(Composite parent) {
				Composite area = (Composite) super.createDialogArea(parent);
				list = new org.eclipse.swt.widgets.List(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
				GridData data = new GridData(GridData.FILL_BOTH);
				data.widthHint = 500;
				data.heightHint = 300;
				list.setLayoutData(data);
				for (IDeltaDoc doc : docs)
					list.add(doc.getName());
				// A double-click or Enter on a row acts like the Open button.
				list.addListener(SWT.DefaultSelection, e -> buttonPressed(OPEN_ID));
				return area;
			}

			@Override
			protected void createButtonsForButtonBar(Composite parent) {
				createButton(parent, OPEN_ID, UIMsg.History_open, true);
				createButton(parent, REMOVE_ID, UIMsg.History_remove, false);
				createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, false);
			}

			@Override
			protected void buttonPressed(int buttonId) {
				int[] selected = list.getSelectionIndices();
				// Sorted so the removal loop can walk from the highest index down: with rows 1 and
				// 3 selected, removing 3 first leaves 1 still pointing at the same document.
				Arrays.sort(selected);
				if (buttonId == REMOVE_ID) {
					for (int i = selected.length - 1; i >= 0; i--)
						App.instance().docBoss().remove(docs.remove(selected[i]));
					list.remove(selected);
					App.instance().stateBoss().saveState();
					return;
				}
				// Any other button, Close included, just closes; Open closes first and then opens
				// the views.
				close();
				if (buttonId == OPEN_ID) {
					for (int i : selected)
						App.instance().viewBoss().viewDoc(docs.get(i), true);
				}
			}
		}.open();
	}
}
