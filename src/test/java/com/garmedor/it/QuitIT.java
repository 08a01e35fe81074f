/*
 * Checks closing and quitting with one unsaved comparison. The ANSWER script's answer(label) arms
 * a repeating 100 ms timer that looks at visible shells other than the main window. It clicks a
 * button with that label, ignoring mnemonic ampersands, and re-arms until one is found. Two
 * comparisons are opened with swapped sides and text is typed into the later one. Close All is
 * answered Cancel. Hiding the view is answered Don't Save. The workbench is then closed from an
 * asyncExec. The Java side checks the printed view count, that the process ends, and that b.txt is
 * unchanged.
 */
package com.garmedor.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With the later of two comparisons typed into, File > Close All answered
 * Cancel keeps both open; closed with Don't Save, it no longer counts as unsaved, so Exit quits without asking.
 */
class QuitIT {

	/** Script lines: d, ui, main (the window's shell) and answer(label), which clicks that button of the next dialog. */
	private static final String ANSWER = """
			var d = org.eclipse.swt.widgets.Display.getDefault(), ui = org.eclipse.ui, main;
			d.syncExec(function() { main = ui.PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(); });
			function click(c, label) {
			  if (c instanceof org.eclipse.swt.widgets.Button && c.getText().replace('&', '') == label)
			    return c.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event()) || true;
			  var kids = c instanceof org.eclipse.swt.widgets.Composite ? c.getChildren() : [];
			  for (var i = 0; i < kids.length; i++) if (click(kids[i], label)) return true;
			  return false;
			}
			function answer(label) {
			  d.timerExec(100, function() {
			    var shells = d.getShells();
			    for (var i = 0; i < shells.length; i++)
			      if (shells[i] != main && shells[i].isVisible() && click(shells[i], label)) return;
			    answer(label);
			  });
			}
			""";

	@Test
	void comparisonClosedWithDontSaveDoesNotStopTheQuit(@TempDir Path areas) throws Exception {
		Path a = Files.writeString(areas.resolve("a.txt"), "one\n"), b = Files.writeString(areas.resolve("b.txt"), "two\n");
		// %1$s and %2$s reuse the two paths, so the second compare has b.txt as ONE. Its view is
		// the active one, so the typed text goes into b.txt. Each answer() is armed before the
		// blocking call it answers, because its timer fires while the dialog runs its own event
		// loop.
		Path script = Files.writeString(areas.resolve("close.js"), ANSWER + """
				compare('%1$s', '%2$s'); compare('%2$s', '%1$s');
				d.syncExec(function() {
				  var w = ui.PlatformUI.getWorkbench().getActiveWorkbenchWindow(), view = app.viewBoss().activeDeltaView();
				  view.pane(Role.ONE).insert('typed ');
				  answer('Cancel');
				  w.getMenuManager().findMenuUsingPath('file').find('closeAll').getAction().run();
				  print('open after cancel', Packages.com.garmedor.ui.UiUtil.getCompareViews(w).size());
				  answer("Don't Save");
				  w.getActivePage().hideView(view.getPart());
				  d.asyncExec(function() { ui.PlatformUI.getWorkbench().close(); });
				});
				""".formatted(a, b));
		try (Product garmedor = new Product(areas, "-script=" + script)) {
			// Both comparisons must still be open after Cancel.
			assertTrue(garmedor.waitFor("[script] open after cancel 2", 120), garmedor.output());
			// The process must end within 30 seconds, which it can only do if Exit shows no
			// further prompt.
			assertTrue(garmedor.process.waitFor(30, TimeUnit.SECONDS), garmedor.output());
			// b.txt keeps its original text, so Don't Save discarded the typed text.
			assertEquals("two\n", Files.readString(b));
		}
	}
}
