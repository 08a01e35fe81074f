/*
 * Starts bin/garmedor from the directory named by garmedor.home. GARMEDOR_DATA and XDG_CONFIG_HOME
 * point into areas, so each test has its own data and configuration. A daemon thread copies the
 * merged stdout and stderr into a buffer. waitFor polls that buffer and output returns it. close
 * stops the process, forcibly after 20 seconds.
 */
package com.garmedor.it;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** bin/garmedor of the assembled product, run with its own data and configuration areas under areas. */
public final class Product implements AutoCloseable {

	/**
	 * Falls back to the working directory when garmedor.home is not set.
	 */
	private static final Path HOME = Path.of(System.getProperty("garmedor.home", "."));

	public final Process process;
	/**
	 * A StringBuffer is synchronized, because the reader thread appends while the test thread
	 * reads.
	 */
	private final StringBuffer out = new StringBuffer();

	public Product(Path areas, String... args) throws IOException {
		List<String> cmd = new ArrayList<>(List.of(HOME.resolve("bin/garmedor").toString()));
		cmd.addAll(List.of(args));
		// Stderr is merged into stdout, so waitFor and output see both streams.
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().put("GARMEDOR_DATA", areas.resolve("data").toString());
		pb.environment().put("XDG_CONFIG_HOME", areas.resolve("config").toString());
		process = pb.start();
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = r.readLine()) != null;)
					out.append(line).append('\n');
			} catch (IOException e) {
				// process ended
			}
		});
		// A daemon thread cannot keep the test JVM alive if its read blocks.
		reader.setDaemon(true);
		reader.start();
	}

	/** Waits until the output contains text; false on timeout or when the program ended first. */
	public boolean waitFor(String text, int seconds) throws InterruptedException {
		// 120 seconds gives a deadline 120000 ms ahead; multiplying by 1000L keeps the product in
		// long.
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end;) {
			if (out.indexOf(text) >= 0)
				return true;
			if (!process.isAlive())
				return out.indexOf(text) >= 0;
			Thread.sleep(200);
		}
		return false;
	}

	public String output() {
		return out.toString();
	}

	@Override
	public void close() throws InterruptedException {
		// destroy() asks the process to end; only if it is still running after 20 seconds is it
		// killed forcibly.
		process.destroy();
		if (!process.waitFor(20, TimeUnit.SECONDS))
			process.destroyForcibly().waitFor();
	}
}
