/*
 * Checks the Window menu layout actions. The script compares two files, then on the UI thread runs
 * each layout action in turn, 3-way and then 2-way. After each one it prints whether the active
 * view has a REF pane. The test waits for the two printed lines in order.
 */
package com.garmedor.it;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Window > 3-way vertical gives the active text comparison three panes, 2-way vertical two again. */
class LayoutIT {

	@Test
	void layoutActionsSwitchThePanes(@TempDir Path areas) throws Exception {
		Path a = Files.writeString(areas.resolve("a.txt"), "one\n"), b = Files.writeString(areas.resolve("b.txt"), "two\n");
		// The menu is found by its path "window" and each action by its id in that menu.
		Path script = Files.writeString(areas.resolve("layout.js"), """
				compare('%s', '%s');
				org.eclipse.swt.widgets.Display.getDefault().syncExec(function() {
				  var view = app.viewBoss().activeDeltaView(), menu = org.eclipse.ui.PlatformUI.getWorkbench()
				    .getActiveWorkbenchWindow().getMenuManager().findMenuUsingPath('window');
				  ['compare3WayVertical', 'compare2WayVertical'].forEach(function(id) {
				    var layout = menu.find(id).getAction();
				    layout.setChecked(true); // as its radio menu item does when chosen
				    layout.run();
				    print(id, view.pane(Role.REF) != null);
				  });
				});
				""".formatted(a, b));
		try (Product garmedor = new Product(areas, "-script=" + script)) {
			// Allows 120 seconds because this wait also covers startup and the comparison.
			assertTrue(garmedor.waitFor("[script] compare3WayVertical true", 120), garmedor.output());
			// Ten seconds is enough, since this line is printed right after the previous one.
			assertTrue(garmedor.waitFor("[script] compare2WayVertical false", 10), garmedor.output());
		}
	}
}
