/*
 * Simulates dropping two files on the main window. The program runs a JavaScript passed with
 * -script=. Inside syncExec on the UI thread, the script takes the drop target stored on the
 * workbench shell under DND.DROP_TARGET_KEY. It then builds SWT's non-public DNDEvent by
 * reflection, sets the two paths as its data, and calls each drop listener directly with a
 * DropTargetEvent wrapping it. The test passes when the log shows the same comparison line as a
 * command-line launch.
 */
package com.garmedor.it;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two files dropped on the window (its shell's drop listener) are compared as from the command line. */
class DropIT {

	@Test
	void droppedFilesAreCompared(@TempDir Path areas) throws Exception {
		// The files differ in one line ("two" against "2"), so one delta is expected.
		Path a = Files.writeString(areas.resolve("a.txt"), "one\ntwo\n"), b = Files.writeString(areas.resolve("b.txt"), "one\n2\n");
		// formatted() puts the two absolute paths into the single-quoted string literals of the
		// script.
		Path script = Files.writeString(areas.resolve("drop.js"), """
				var dnd = org.eclipse.swt.dnd;
				org.eclipse.swt.widgets.Display.getDefault().syncExec(function() {
				  var target = org.eclipse.ui.PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()
				    .getData(dnd.DND.DROP_TARGET_KEY);
				  // SWT's own event of a drop (DNDEvent, not public) carrying the dropped paths
				  var make = java.lang.Class.forName('org.eclipse.swt.dnd.DNDEvent', true, target.getClass().getClassLoader())
				    .getDeclaredConstructor();
				  make.setAccessible(true);
				  var event = make.newInstance(), files = java.lang.reflect.Array.newInstance(java.lang.String, 2);
				  files[0] = '%s';
				  files[1] = '%s';
				  event.widget = target;
				  event.data = files;
				  target.getDropListeners().forEach(function(listener) { listener.drop(new dnd.DropTargetEvent(event)); });
				});
				""".formatted(a, b));
		try (Product garmedor = new Product(areas, "-script=" + script)) {
			// The log line is matched word for word, including its "1 deltas" wording.
			assertTrue(garmedor.waitFor("Compared " + a + " <-> " + b + ": 1 deltas", 120), garmedor.output());
		}
	}
}
