/*
 * Prints the active comparison. run asks the user for a printer in a dialog seeded with the
 * default printer and the Page Setup orientation, and print then lays out the pages with
 * PrintPages and draws them one by one on a Printer device. A cancelled dialog gives null data and
 * does nothing, while a job the printer refuses to start shows an error naming the printer.
 */
package com.garmedor.ui.actions;

import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.ui.UIMsg;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.ui.IWorkbenchWindow;

/** File > Print: prints the sides of the active comparison on the printer the user picks. */
public class PrintAction extends DeltaAction {

	private static final Logger LOG = LoggerFactory.getLogger(PrintAction.class);

	public PrintAction(ResourceBundle bundle, IWorkbenchWindow window) {
		super(window, ActionMaker.PRINT.getId(), bundle, ActionMaker.PRINT.getId() + ".", AS_PUSH_BUTTON);
	}

	@Override
	public void run() {
		PrintDialog dialog = new PrintDialog(window.getShell());
		dialog.setPrinterData(PrintPages.printerData());
		PrinterData data = dialog.open();
		if (data != null && !print(data, view().getInput()))
			MessageDialog.openError(window.getShell(), DeltaAction.title(this),
					NLS.bind(UIMsg.Print_failed, data.name));
	}

	/** Prints the document's pages; false when the printer did not start the job. */
	static boolean print(PrinterData data, IDeltaDoc doc) {
		// The pages are laid out before this printer opens; when data names a printer,
		// PrintPages.of opens and disposes its own Printer to measure the paper.
		PrintPages pages = PrintPages.of(data, doc);
		Printer printer = new Printer(data);
		try {
			if (!printer.startJob(doc.displayName()))
				return false;
			// The GC and font exist only once the job has started, so the early return has only
			// the printer to free; the inner finally frees them even if drawing throws.
			GC gc = new GC(printer);
			Font font = PrintPages.font(printer);
			try {
				gc.setFont(font);
				// The trim of an empty area holds the offset of the printable area, so passing it
				// as origin makes PrintPages measure its margins from the paper edge.
				Rectangle trim = printer.computeTrim(0, 0, 0, 0);
				for (int page = 0; page < pages.pageCount(); page++) {
					printer.startPage();
					pages.draw(gc, page, printer.getDPI(), new Point(trim.x, trim.y));
					printer.endPage();
				}
				printer.endJob();
			} finally {
				gc.dispose();
				font.dispose();
			}
			LOG.info("Printed " + pages.pageCount() + " pages of " + doc.displayName() + " on " + data.name);
			return true;
		} finally {
			printer.dispose();
		}
	}
}
