/*
 * Runs bin/garmedor with two file names relative to -pwd= and a -title1= label. The test waits for
 * the log line of the finished comparison, then polls the X window list with xdotool for a window
 * whose name is built from the label and the second file name.
 */
package com.garmedor.it;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** bin/garmedor with two files (relative to -pwd=) opens their comparison, and the window title follows it. */
class CompareIT {

	@Test
	void twoFilesFromTheCommandLineAreCompared(@TempDir Path areas) throws Exception {
		Files.writeString(areas.resolve("a.txt"), "one\ntwo\nthree\nfour\nfive\n");
		Files.writeString(areas.resolve("b.txt"), "one\nTWO\nthree\nfour\nfive\nsix\n");
		try (Product garmedor = new Product(areas, "-pwd=" + areas, "a.txt", "b.txt", "-title1=Mine")) {
			// Two deltas: "two" becomes "TWO", and "six" is added at the end.
			String compared = "Compared " + areas.resolve("a.txt") + " <-> " + areas.resolve("b.txt") + ": 2 deltas";
			assertTrue(garmedor.waitFor(compared, 120), garmedor.output());
			assertTrue(windowNamed("Mine <-> b.txt - GarmeDor"), garmedor.output());
		}
	}

	private static boolean windowNamed(String title) throws Exception {
		// Up to 50 tries 200 ms apart, about ten seconds in all; xdotool exits with 0 only when it
		// finds a matching window.
		for (int i = 0; i < 50; i++) {
			if (new ProcessBuilder("xdotool", "search", "--name", title).start().waitFor() == 0)
				return true;
			Thread.sleep(200);
		}
		return false;
	}
}
