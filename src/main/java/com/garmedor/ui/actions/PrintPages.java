package com.garmedor.ui.actions;

import com.garmedor.FolderEntry;
import com.garmedor.Reports;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;
import com.norvabex.io.FileType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;

/**
 * The pages Print and Print Preview share: the sides of a comparison side by side in columns (a folder
 * comparison: its entries), a title row and a page-number row, paginated from paper size, margins,
 * orientation and font height (all in points).
 */
public final class PrintPages {

	/** What Page Setup keeps for the session. */
	static int marginMm = 15;
	static boolean landscape;

	static final int FONT_PT = 9;
	private static final double LINE_SPACING = 1.25;
	private static final Color[] MARK = { null, new Color(255, 236, 150), new Color(255, 180, 180) };
	private static final Color BLACK = new Color(0, 0, 0);

	private final double width, height, margin, lineHeight;
	private final int linesPerPage;
	private final List<String> titles = new ArrayList<>();
	private final List<List<String>> columns = new ArrayList<>();
	private final List<int[]> marks = new ArrayList<>();
	private int rows;

	/** The paper (width and height in points, either orientation) turned to the orientation. */
	public PrintPages(double paperWidth, double paperHeight, boolean landscape, int marginMm, int fontPt) {
		double shortSide = Math.min(paperWidth, paperHeight), longSide = Math.max(paperWidth, paperHeight);
		width = landscape ? longSide : shortSide;
		height = landscape ? shortSide : longSide;
		margin = marginMm * 72 / 25.4;
		lineHeight = fontPt * LINE_SPACING;
		linesPerPage = Math.max(1, (int) ((height - 2 * margin) / lineHeight) - 2);
	}

	/** The pages of the document on the printer of data (A4 when there is none), with the Page Setup margins. */
	static PrintPages of(PrinterData data, IDeltaDoc doc) {
		double w = 595, h = 842;
		if (data.name != null) {
			Printer printer = new Printer(data);
			Point dpi = printer.getDPI();
			w = printer.getBounds().width * 72.0 / dpi.x;
			h = printer.getBounds().height * 72.0 / dpi.y;
			printer.dispose();
		}
		return new PrintPages(w, h, data.orientation == PrinterData.LANDSCAPE, marginMm, FONT_PT).content(doc);
	}

	/** The default printer with the Page Setup orientation. */
	static PrinterData printerData() {
		PrinterData data = Printer.getDefaultPrinterData();
		if (data == null)
			data = new PrinterData();
		data.orientation = landscape ? PrinterData.LANDSCAPE : PrinterData.PORTRAIT;
		return data;
	}

	static Font font(Device device) {
		return new Font(device, "Monospace", FONT_PT, SWT.NORMAL);
	}

	public int linesPerPage() {
		return linesPerPage;
	}

	public int pageCount(int lines) {
		return Math.max(1, (lines + linesPerPage - 1) / linesPerPage);
	}

	public int pageCount() {
		return pageCount(rows);
	}

	/** The page size in pixels at dpi. */
	Point size(Point dpi) {
		return new Point((int) (width * dpi.x / 72), (int) (height * dpi.y / 72));
	}

	PrintPages content(IDeltaDoc doc) {
		if (doc.fileType() == FileType.FOLDER) {
			List<String> lines = new ArrayList<>();
			int[] mark = new int[doc.entries().size()];
			for (FolderEntry entry : doc.entries()) {
				mark[lines.size()] = entry.status() == FolderEntry.Status.SAME ? 0 : 1;
				lines.add(String.format("%-10s %s%s", entry.status(), entry.path(), entry.folder() ? "/" : ""));
			}
			column(doc.uriInfo(Role.ONE).path() + "  /  " + doc.uriInfo(Role.TWO).path(), lines, mark);
		} else {
			for (Role role : Reports.roles(doc))
				column(doc.uriInfo(role).displayTitle(), Reports.lines(doc.text(role)), Reports.marks(doc, role));
		}
		return this;
	}

	private void column(String title, List<String> lines, int[] mark) {
		titles.add(title);
		columns.add(lines);
		marks.add(mark);
		rows = Math.max(rows, lines.size());
	}

	/** Draws a page on gc at dpi, the paper's top left corner at origin. */
	void draw(GC gc, int page, Point dpi, Point origin) {
		double sx = dpi.x / 72.0, sy = dpi.y / 72.0;
		int x0 = origin.x + (int) (margin * sx), y0 = origin.y + (int) (margin * sy);
		int w = (int) ((width - 2 * margin) * sx), colW = w / columns.size(), gap = (int) (6 * sx);
		int[] y = new int[linesPerPage + 3];
		for (int r = 0; r < y.length; r++)
			y[r] = y0 + (int) (r * lineHeight * sy);
		gc.setForeground(BLACK);
		Rectangle clip = gc.getClipping();
		for (int c = 0; c < columns.size(); c++) {
			int x = x0 + c * colW;
			gc.setClipping(x, y0, colW - gap, y[linesPerPage + 1] - y0);
			gc.drawString(titles.get(c), x, y0, true);
			List<String> lines = columns.get(c);
			for (int r = 0, i = page * linesPerPage; r < linesPerPage && i < lines.size(); r++, i++) {
				if (marks.get(c)[i] > 0) {
					gc.setBackground(MARK[marks.get(c)[i]]);
					gc.fillRectangle(x, y[r + 1], colW - gap, y[r + 2] - y[r + 1]);
				}
				gc.drawString(String.format("%4d %s", i + 1, lines.get(i).replace("\t", "    ")), x, y[r + 1], true);
			}
			gc.setClipping(clip);
			if (c > 0)
				gc.drawLine(x - gap / 2, y0, x - gap / 2, y[linesPerPage + 1]);
		}
		gc.drawLine(x0, y[1] - 1, x0 + w, y[1] - 1);
		String footer = (page + 1) + " / " + pageCount();
		gc.drawString(footer, x0 + (w - gc.stringExtent(footer).x) / 2, y[linesPerPage + 1], true);
	}
}
