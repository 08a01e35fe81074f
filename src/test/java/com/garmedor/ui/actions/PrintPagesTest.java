package com.garmedor.ui.actions;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PrintPagesTest {

	@Test
	void linesPerPageAndPageCountFollowThePageSettings() {
		// A4 (595 x 842 pt), 15 mm margins, 9 pt font (11.25 pt lines), a title row and a page-number row
		PrintPages portrait = new PrintPages(595, 842, false, 15, 9);
		// 15 mm margins are 42.5 pt each, leaving 842 − 85 = 757 pt. 757 / 11.25 = 67 lines, minus
		// the title and page-number rows gives 65.
		assertEquals(65, portrait.linesPerPage());
		// An empty text still prints one page. 130 lines fill exactly 2 pages, and 131 need 3.
		assertEquals(1, portrait.pageCount(0));
		assertEquals(2, portrait.pageCount(130));
		assertEquals(3, portrait.pageCount(131));
		// the paper as the printer reports it in either orientation
		assertEquals(43, new PrintPages(842, 595, true, 15, 9).linesPerPage());
		// Landscape uses the shorter side for height whatever order the sizes come in: (595 − 85)
		// / 11.25 = 45, less 2 rows gives 43.
		assertEquals(43, new PrintPages(595, 842, true, 15, 9).linesPerPage());
		// 130 / 43 is just over 3, so 4 pages.
		assertEquals(4, new PrintPages(595, 842, true, 15, 9).pageCount(130));
		// 30 mm margins: (842 − 170) / 11.25 = 59, less 2 rows gives 57.
		assertEquals(57, new PrintPages(595, 842, false, 30, 9).linesPerPage());
		// A 12 pt font gives 15 pt lines: 757 / 15 = 50, less 2 rows gives 48.
		assertEquals(48, new PrintPages(595, 842, false, 15, 12).linesPerPage());
	}
}
