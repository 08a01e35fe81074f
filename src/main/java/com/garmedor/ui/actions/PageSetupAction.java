/*
 * Shows a small modal dialog with a margin spinner and portrait/landscape radio buttons, filled
 * from PrintPages' static marginMm and landscape. The values are written back only when OK is
 * pressed, so Cancel leaves the settings untouched.
 */
package com.garmedor.ui.actions;

import com.garmedor.ui.UIMsg;

import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.IWorkbenchWindow;

/** File > Page Setup: the margins and orientation Print and Print Preview use (kept for the session). */
public class PageSetupAction extends DeltaAction {

	public PageSetupAction(ResourceBundle bundle, IWorkbenchWindow window, IActionAccessor accessor) {
		super(window, "pageSetup", bundle, "pageSetup.", AS_PUSH_BUTTON);
	}

	@Override
	public void run() {
		new Dialog(window.getShell()) {
			private Spinner margin;
			private Button landscape;

			@Override
			protected void configureShell(Shell shell) {
				super.configureShell(shell);
				shell.setText(DeltaAction.title(PageSetupAction.this));
			}

			@Override
			protected Control createDialogArea(Composite parent) {
				Composite area = (Composite) super.createDialogArea(parent);
				((GridLayout) area.getLayout()).numColumns = 2;
				new Label(area, SWT.NONE).setText(UIMsg.PageSetup_margins);
				margin = new Spinner(area, SWT.BORDER);
				// The selection is the current margin, with a range of 0 to 60 mm, no decimal
				// digits, an arrow step of 1 and a page step of 5.
				margin.setValues(PrintPages.marginMm, 0, 60, 0, 1, 5);
				Button portrait = new Button(area, SWT.RADIO);
				portrait.setText(UIMsg.PageSetup_portrait);
				portrait.setSelection(!PrintPages.landscape);
				landscape = new Button(area, SWT.RADIO);
				landscape.setText(UIMsg.PageSetup_landscape);
				landscape.setSelection(PrintPages.landscape);
				return area;
			}

			@Override
			protected void okPressed() {
				// Only the landscape radio is read; the two radios share a parent, so portrait is
				// simply its opposite.
				PrintPages.marginMm = margin.getSelection();
				PrintPages.landscape = landscape.getSelection();
				super.okPressed();
			}
		}.open();
	}
}
