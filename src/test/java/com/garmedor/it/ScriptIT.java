package com.garmedor.it;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** -script= runs the script at start (TRIAL edition): its output and its error line in the log. */
class ScriptIT {

	@Test
	void scriptArgumentRunsAtStart(@TempDir Path areas) throws Exception {
		Path a = Files.writeString(areas.resolve("a.txt"), "one\ntwo\n");
		Path b = Files.writeString(areas.resolve("b.txt"), "one\n2\n");
		Path script = Files.writeString(areas.resolve("start.js"),
				"var doc = compare('" + a + "', '" + b + "');\nprint('compared', doc.uriInfo(Role.TWO).path());\nnoSuch();\n");
		try (Product garmedor = new Product(areas, "-script=" + script)) {
			assertTrue(garmedor.waitFor("[script] compared " + b, 120), garmedor.output());
			// Only 10 seconds, since the error follows soon after the print.
			assertTrue(garmedor.waitFor("start.js, line 3", 10), garmedor.output());
		}
	}
}
