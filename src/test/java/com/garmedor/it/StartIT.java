package com.garmedor.it;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** bin/garmedor opens the GarmeDor window with the trial reminder in its status line. */
class StartIT {

	@Test
	void windowOpensWithTrialReminder(@TempDir Path areas) throws Exception {
		try (Product garmedor = new Product(areas)) {
			// A fresh configuration area starts the trial at 30 days.
			assertTrue(garmedor.waitFor("Status line: GarmeDor trial: 30 days left", 120), garmedor.output());
			// The trial marker is written under XDG_CONFIG_HOME, which Product sets.
			assertTrue(Files.exists(areas.resolve("config/garmedor/configuration/com.garmedor.product.application/trial")));
		}
	}
}
