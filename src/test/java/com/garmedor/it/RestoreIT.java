package com.garmedor.it;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The comparison open at File > Quit reopens at the next start; -nomru skips that (and so forgets it). */
class RestoreIT {

	@Test
	void comparisonOpenAtQuitReopens(@TempDir Path areas) throws Exception {
		Path a = Files.writeString(areas.resolve("a.txt"), "one\ntwo\n");
		Path b = Files.writeString(areas.resolve("b.txt"), "one\n2\n");
		// File > Quit (workbench close) once the comparison is open
		Path quit = Files.writeString(areas.resolve("quit.js"), "var d = org.eclipse.swt.widgets.Display.getDefault();\n"
				+ "d.asyncExec(function() { d.timerExec(5000, function() { org.eclipse.ui.PlatformUI.getWorkbench().close(); }); });\n");
		try (Product first = new Product(areas, a.toString(), b.toString(), "-script=" + quit)) {
			assertTrue(first.process.waitFor(120, TimeUnit.SECONDS), first.output());
			assertTrue(first.output().contains("Compared " + a), first.output());
		}
		String state = Files.readString(areas.resolve("data/garmedor.state"));
		// The state file records the comparison as open and real window bounds, not all zeros.
		assertTrue(state.contains("doc.0.open=true") && !state.contains("bounds=0,0,0,0"), state);
		try (Product second = new Product(areas, "-script=" + quit)) { // quits too: a kill may cut the state file
			assertTrue(second.process.waitFor(120, TimeUnit.SECONDS), second.output());
			// Started without files, it restores the one comparison from the state file.
			assertTrue(second.output().contains("restore-complete comparisonsRestored=1"), second.output());
			assertTrue(second.output().contains("Compared " + a), second.output());
		}
		try (Product third = new Product(areas, "-nomru", "-script=" + quit)) {
			assertTrue(third.process.waitFor(120, TimeUnit.SECONDS), third.output());
			// -nomru skips the restore entirely.
			assertFalse(third.output().contains("restore-start"), third.output());
		}
		state = Files.readString(areas.resolve("data/garmedor.state")); // not open at that quit: does not reopen
		assertTrue(state.contains("doc.0.open=false"), state);
	}
}
