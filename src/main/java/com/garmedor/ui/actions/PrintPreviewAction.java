/*
 * Builds PrintPages for the active view's comparison from the default printer, using the Page
 * Setup orientation, and shows the pages one at a time on a canvas in a modal dialog. Back and
 * Next move through the pages. Print or Close ends the dialog with its own id as the return code,
 * and after Print the Print action is run through the accessor once the dialog has closed.
 */
package com.garmedor.ui.actions;

import com.garmedor.ui.UIMsg;

import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

/** File > Print Preview: the pages of the active comparison as Print would print them, page by page. */
public class PrintPreviewAction extends DeltaAction {

	private static final int PRINT_ID = IDialogConstants.CLIENT_ID;

	private final IActionAccessor accessor;

	public PrintPreviewAction(ResourceBundle bundle, IWorkbenchWindow window, IActionAccessor accessor) {
		super(window, "printPreview", bundle, "printPreview.", AS_PUSH_BUTTON);
		this.accessor = accessor;
	}

	@Override
	public void run() {
		// open() blocks until the dialog closes, so Print starts only after the preview is gone.
		if (new PreviewDialog(window.getShell(), PrintPages.of(PrintPages.printerData(), view().getInput())).open() == PRINT_ID)
			accessor.getAction(ActionMaker.PRINT.getId()).run();
	}

	private class PreviewDialog extends Dialog {
		private final PrintPages pages;
		private int page;
		private Label label;
		private Canvas canvas;

		PreviewDialog(Shell shell, PrintPages pages) {
			super(shell);
			this.pages = pages;
		}

		@Override
		protected void configureShell(Shell shell) {
			super.configureShell(shell);
			shell.setText(DeltaAction.title(PrintPreviewAction.this));
		}

		@Override
		protected boolean isResizable() {
			return true;
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite area = (Composite) super.createDialogArea(parent);
			label = new Label(area, SWT.NONE);
			label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			canvas = new Canvas(area, SWT.DOUBLE_BUFFERED);
			GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
			data.widthHint = 560;
			data.heightHint = 720;
			canvas.setLayoutData(data);
			canvas.addPaintListener(e -> paint(e.gc));
			return area;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, IDialogConstants.BACK_ID, UIMsg.Preview_previous, false);
			createButton(parent, IDialogConstants.NEXT_ID, UIMsg.Preview_next, false);
			createButton(parent, PRINT_ID, UIMsg.Preview_print, false);
			createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
			// Called here rather than in createDialogArea because the buttons that show uses exist
			// only now; the label and canvas were already created by the dialog area.
			show(0);
		}

		@Override
		protected void buttonPressed(int id) {
			if (id == IDialogConstants.BACK_ID || id == IDialogConstants.NEXT_ID) {
				show(page + (id == IDialogConstants.NEXT_ID ? 1 : -1));
			} else {
				// Any other button sets its own id as the return code, which run compares with
				// PRINT_ID.
				setReturnCode(id);
				close();
			}
		}

		private void show(int newPage) {
			page = newPage;
			label.setText(NLS.bind(UIMsg.Preview_page, page + 1, pages.pageCount()));
			// With a single page both Back and Next are disabled, so page stays within 0 to
			// pageCount - 1.
			getButton(IDialogConstants.BACK_ID).setEnabled(page > 0);
			getButton(IDialogConstants.NEXT_ID).setEnabled(page < pages.pageCount() - 1);
			canvas.redraw();
		}

		/** The page at screen resolution, scaled to fit the canvas. */
		private void paint(GC gc) {
			Point dpi = gc.getDevice().getDPI(), size = pages.size(dpi);
			Rectangle area = canvas.getClientArea();
			// Fits the whole page with 4 pixels free on each side: at 96 dpi A4 is 793 x 1122
			// pixels, and a 560 x 720 canvas gives min(552/793, 712/1122) = 0.635. The translation
			// then centres the scaled page.
			float scale = Math.min((area.width - 8f) / size.x, (area.height - 8f) / size.y);
			Transform transform = new Transform(gc.getDevice());
			transform.translate((area.width - size.x * scale) / 2, (area.height - size.y * scale) / 2);
			transform.scale(scale, scale);
			gc.setTransform(transform);
			gc.setBackground(gc.getDevice().getSystemColor(SWT.COLOR_WHITE));
			gc.fillRectangle(0, 0, size.x, size.y);
			gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_DARK_GRAY));
			gc.drawRectangle(0, 0, size.x - 1, size.y - 1);
			Font font = PrintPages.font(gc.getDevice());
			gc.setFont(font);
			pages.draw(gc, page, dpi, new Point(0, 0));
			// The transform and the font are created anew on every paint, so they are released
			// here after the GC's transform is reset.
			gc.setTransform(null);
			transform.dispose();
			font.dispose();
		}
	}
}
