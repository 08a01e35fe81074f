/*
 * Registers license keys, first against an unreachable server and then against a stub. With no
 * connection the key is written to the queue file. The stub refuses a key, and sending the queue
 * returns one refusal and empties the file, while the edition stays trial.
 */
package com.garmedor;

import static org.junit.jupiter.api.Assertions.*;

import com.garmedor.AddonInfoRegisterer.Result;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AddonInfoRegistererTest {

	@Test
	void keysAreRefusedAndTheQueueIsSentAtStart(@TempDir Path dir) throws Exception {
		Path queue = dir.resolve("license-queue");
		AddonInfoRegisterer registerer = new AddonInfoRegisterer(queue);
		System.setProperty("com.garmedor.licenseServer", "http://localhost:1/");
		assertEquals(Result.QUEUED, registerer.register("KEY-1"));
		assertEquals(List.of("KEY-1"), Files.readAllLines(queue));
		// The same registerer now reaches a server through the stub's address.
		System.setProperty("com.garmedor.licenseServer", TestHelp.startStub("LicenseServerStub", ""));
		assertEquals(Result.REFUSED, registerer.register("KEY-2"));
		assertEquals(List.of(Result.REFUSED), registerer.sendQueued());
		assertEquals(List.of(), Files.readAllLines(queue));
		assertEquals(Addon.Edition.TRIAL, AddonInfoUtil.addonInfo().edition());
	}
}
