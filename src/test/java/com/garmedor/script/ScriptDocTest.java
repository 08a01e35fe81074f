package com.garmedor.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.App;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Scripts run through IScriptDoc.runScript(): off the UI thread, the comparison opened on it. */
class ScriptDocTest {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();

	/** Runs the script, serving the UI thread until done (at most 20 s). */
	private void run(String text, BooleanSupplier done) throws InterruptedException {
		// Streams are set statically before the run, so the script's print and error output land
		// in out and err.
		ScriptDoc.setStreams(new PrintStream(out, true), new PrintStream(err, true));
		ScriptDoc doc = new ScriptDoc(null);
		doc.setText(text);
		doc.runScript();
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + 20000;
		// The script runs off the UI thread and opens its comparison on it, so this thread must
		// keep dispatching events. Otherwise the script blocks; the loop ends when done or after
		// 20 s.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch())
				Thread.sleep(10);
		}
	}

	/** The comparison is made on the UI thread through createDocView (its view needs the product: ScriptIT). */
	@Test
	void scriptComparesTwoFiles(@TempDir Path dir) throws Exception {
		Path a = Files.writeString(dir.resolve("a.txt"), "one\ntwo\nthree\n");
		Path b = Files.writeString(dir.resolve("b.txt"), "one\n2\nthree\n");
		BooleanSupplier compared = () -> App.instance().docBoss().all().stream()
				.anyMatch(doc -> doc.uriInfo(Role.ONE).path().equals(a.toString())
						&& doc.uriInfo(Role.TWO).path().equals(b.toString()));
		run("compare('" + a + "', '" + b + "');", compared);
		// err is the failure message, so a script error shows up in the report.
		assertTrue(compared.getAsBoolean(), err.toString());
	}

	@Test
	void errorIsReportedWithItsLine() throws Exception {
		run("print('before', Role.TWO);\n\nnoSuchFunction();", () -> err.size() > 0);
		// print joins its arguments with a space, and Role.TWO prints as TWO.
		assertEquals("before TWO", out.toString().trim());
		assertTrue(err.toString().contains("line 3") && err.toString().contains("noSuchFunction"), err.toString());
	}
}
