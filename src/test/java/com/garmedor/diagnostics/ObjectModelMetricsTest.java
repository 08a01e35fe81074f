/*
 * Checks the object-model metrics command before and after metrics are switched on by a system
 * property. measure builds a two-sided comparison through the app's document manager, loads and
 * compares it, and waits for the change notification before collecting metrics. command runs the
 * handler and returns the title and labels of the dialog it opens, read through
 * TestHelp.readDialog. The property is set before earlyStartup runs.
 */
package com.garmedor.diagnostics;

import static org.junit.jupiter.api.Assertions.*;

import com.garmedor.App;
import com.garmedor.TestHelp;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.product.application.internal.diagnostics.ObjectModelDiagnosticsStartup;
import com.garmedor.product.application.internal.diagnostics.ObjectModelMetricsHandler;
import com.garmedor.script.Role;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.commands.ExecutionEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObjectModelMetricsTest {

	private static String measure(Path one, Path two) throws InterruptedException {
		IDeltaDoc doc = App.instance().docBoss().create(
				Map.of(Role.ONE, new UriInfo(one.toString()), Role.TWO, new UriInfo(two.toString())), null);
		// The latch is released by the change notification that follows the comparison; the test
		// fails if none arrives within 10 seconds.
		CountDownLatch compared = new CountDownLatch(1);
		doc.addChangeListener(compared::countDown);
		doc.load();
		doc.compare();
		assertTrue(compared.await(10, TimeUnit.SECONDS));
		doc.setHasOpenView(true);
		ObjectModelMetrics metrics = ObjectModelMetricsCollector.collect(doc);
		return metrics.kind() + " " + metrics.counts();
	}

	private static String command() {
		return TestHelp.readDialog(() -> {
			try {
				// The handler's checked exception is rethrown unchecked, because a Runnable cannot
				// throw it.
				new ObjectModelMetricsHandler().execute(new ExecutionEvent(null, Map.of(), null, null));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@Test
	void textAndFolderComparisons(@TempDir Path dir) throws Exception {
		// With the property cleared, the command's dialog must only show the restart hint.
		System.clearProperty("com.garmedor.om.metrics");
		assertTrue(command().contains("Restart with -Dcom.garmedor.om.metrics=true"));
		System.setProperty("com.garmedor.om.metrics", "true");
		new ObjectModelDiagnosticsStartup().earlyStartup();
		Path l = Files.createDirectories(dir.resolve("l")), r = Files.createDirectories(dir.resolve("r"));
		Files.writeString(l.resolve("a.txt"), "x\ny\nz\n");
		Files.writeString(r.resolve("a.txt"), "x\nY\nz\nw\n");
		Files.writeString(l.resolve("same"), "s");
		Files.writeString(r.resolve("same"), "s");
		Files.writeString(r.resolve("new"), "n");
		// a.txt goes from 3 lines to 4: "y" becomes "Y" and "w" is added, giving two deltas.
		String text = "text {lines.one=3, lines.two=4, deltas=2, conflicts=0}";
		assertEquals(text, measure(l.resolve("a.txt"), r.resolve("a.txt")));
		// Three entries in total: a.txt changed, "same" equal on both sides, and "new" present
		// only on the right.
		String folder = "folder {entries=3, same=1, changed=1, only_left=0, only_right=1}";
		assertEquals(folder, measure(l, r));
		String shown = command();
		// substring(5) drops "text " and substring(7) drops "folder ", leaving only the bracketed
		// counts to find in the dialog.
		assertTrue(shown.contains(text.substring(5)) && shown.contains(folder.substring(7)), shown);
	}
}
