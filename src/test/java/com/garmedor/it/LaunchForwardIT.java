/*
 * Starts one program instance for the whole class, over a port file that names a port nobody
 * listens on. The instance is shared through static fields. One test checks that the stale file
 * was replaced and that the launch port answers its text protocol. The other starts a second
 * launch with two files, which must exit with 0 after handing the paths to the first instance.
 * After all tests, closing the instance must remove the port file.
 */
package com.garmedor.it;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A second launch is handed to the running program over its launch port. */
class LaunchForwardIT {

	@TempDir
	static Path areas;
	static Path portFile;
	static int stalePort;
	static Product first;

	@BeforeAll
	static void startOverAStalePortFile() throws Exception {
		portFile = areas.resolve("data/.GarmeDor");
		Files.createDirectories(portFile.getParent());
		// Binding to port 0 yields a free port, and closing the socket right away leaves that port
		// with no listener.
		try (ServerSocket nobody = new ServerSocket(0)) {
			stalePort = nobody.getLocalPort();
		}
		Files.writeString(portFile, stalePort + "\n");
		first = new Product(areas);
		// "days left" comes from the trial status line and marks the end of startup.
		assertTrue(first.waitFor("days left", 120), first.output());
	}

	@AfterAll
	static void quit() throws Exception {
		first.close();
		// Runs after close() has stopped the first instance.
		assertFalse(Files.exists(portFile), "port file left behind");
	}

	@Test
	void staleFileReplacedAndProtocolAnswered() throws Exception {
		assertTrue(first.output().contains("No app found on port: " + stalePort), first.output());
		int port = Integer.parseInt(Files.readString(portFile).trim());
		// The written port must lie between 7777 and 7786, both included.
		assertTrue(port >= 7777 && port < 7787);
		try (Socket s = new Socket("localhost", port)) {
			// A five-second read timeout makes a missing reply fail the test instead of hanging
			// it.
			s.setSoTimeout(5000);
			PrintWriter w = new PrintWriter(s.getOutputStream(), true);
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
			w.println("Hi, GarmeDor, how are you doing?");
			assertEquals("Doing well, thank you.", r.readLine());
			w.println("ACTIVATE_APP_ON_FRONT");
			assertEquals("done", r.readLine());
		}
	}

	@Test
	void secondLaunchHandsOverItsFilesAndExits() throws Exception {
		Path c = Files.writeString(areas.resolve("c.txt"), "one\ntwo\n");
		Path d = Files.writeString(areas.resolve("d.txt"), "one\n2\n");
		// Same areas, so the second launch reads the same port file and finds the first instance.
		Product second = new Product(areas, c.toString(), d.toString());
		assertTrue(second.process.waitFor(60, TimeUnit.SECONDS), second.output());
		assertEquals(0, second.process.exitValue());
		assertTrue(second.output().contains("Application already launched"), second.output());
		assertTrue(first.waitFor("LaunchRequestProcessor.launchWithArguments()", 30), first.output());
		// Cuts the output from the first mention of launchWithArguments, so the paths are looked
		// for in the handled request rather than earlier log lines.
		String handled = first.output().substring(first.output().indexOf("launchWithArguments"));
		assertTrue(handled.contains(c.toString()) && handled.contains(d.toString()), handled);
	}
}
