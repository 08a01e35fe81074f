/*
 * Builds a comparison of two temporary files, loads and compares it, then shows it in a view on a
 * real shell and checks the pane text and line backgrounds. The calls run in a fixed order: load,
 * compare, setInput, then the pane checks. The shell is disposed after each test.
 */
package com.garmedor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garmedor.DeltaDoc;
import com.garmedor.UriInfo;
import com.garmedor.script.Role;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The panes of a two-way comparison on a real shell (Xvfb). */
class DeltaViewTest {

	private final Shell shell = new Shell(Display.getDefault());

	@AfterEach
	void dispose() {
		shell.dispose();
	}

	@Test
	void deltaLinesAreMarkedAndTheCurrentOneStronger(@TempDir Path dir) throws Exception {
		String a = Files.writeString(dir.resolve("a.txt"), "same\nleft\nsame\nsame\n").toString();
		String b = Files.writeString(dir.resolve("b.txt"), "same\nright\nsame\nsame\nadded\n").toString();
		DeltaDoc doc = new DeltaDoc(UriInfo.processCmdLineArgs(List.of(a, b)), null);
		doc.load();
		doc.compare();
		DeltaView view = new DeltaView(null, shell, () -> {
		});
		view.setInput(doc);
		StyledText left = view.pane(Role.ONE), right = view.pane(Role.TWO);
		assertEquals("same\nright\nsame\nsame\nadded\n", right.getText());
		assertNull(left.getLineBackground(0));
		assertNotNull(left.getLineBackground(1));
		assertNotNull(right.getLineBackground(4));
		assertNull(right.getLineBackground(3));
		var plain = right.getLineBackground(1);
		view.setCurrentDelta(0);
		assertNotEquals(plain, right.getLineBackground(1));
		// The reference pane exists only after three-pane mode is switched on.
		assertNull(view.pane(Role.REF));
		view.setThreePane(true);
		assertNotNull(view.pane(Role.REF));
	}
}
