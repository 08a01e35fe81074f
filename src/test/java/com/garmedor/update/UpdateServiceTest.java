/*
 * Runs the update check against a local stub that serves a version file, then against an address
 * where nothing answers. A newer version is returned and stored as pending. The app's own version
 * is returned but not stored. An unreachable server gives null.
 */
package com.garmedor.update;

import static org.junit.jupiter.api.Assertions.*;

import com.garmedor.App;
import com.garmedor.TestHelp;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateServiceTest {

	@Test
	void newerIsKeptSameIsNotUnreachableIsNothing(@TempDir Path dir) throws Exception {
		Path file = Files.writeString(dir.resolve("version.txt"), "99.1.0\n");
		// The stub rereads the file on each request, so rewriting the file changes the next
		// answer.
		System.setProperty("com.garmedor.updateUrl", TestHelp.startStub("UpdateServerStub", file.toString()));
		UpdateService service = UpdateService.get();
		assertEquals("99.1.0", service.check());
		// Clearing pending makes the later null checks test only the checks that follow.
		assertEquals("99.1.0", service.pending.getAndSet(null));
		Files.writeString(file, App.instance().version());
		assertEquals(App.instance().version(), service.check());
		assertNull(service.pending.get());
		// Nothing is expected to listen on port 1, so the request fails.
		System.setProperty("com.garmedor.updateUrl", "http://localhost:1/version.txt");
		assertNull(service.check());
		assertNull(service.pending.get());
	}
}
