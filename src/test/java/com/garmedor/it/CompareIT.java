package com.garmedor.it;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: bin/garmedor with two files (relative to -pwd=) opens their comparison. */
class CompareIT {

	@Test
	void twoFilesFromTheCommandLineAreCompared(@TempDir Path areas) throws Exception {
		Files.writeString(areas.resolve("a.txt"), "one\ntwo\nthree\nfour\nfive\n");
		Files.writeString(areas.resolve("b.txt"), "one\nTWO\nthree\nfour\nfive\nsix\n");
		try (Product garmedor = new Product(areas, "-pwd=" + areas, "a.txt", "b.txt", "-title1=Mine")) {
			String compared = "Compared " + areas.resolve("a.txt") + " <-> " + areas.resolve("b.txt") + ": 2 deltas";
			assertTrue(garmedor.waitFor(compared, 120), garmedor.output());
		}
	}
}
