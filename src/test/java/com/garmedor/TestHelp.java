package com.garmedor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/** Starts the stand-ins of stubs/ and reads the dialogs a test opens. */
public final class TestHelp {

	/** Starts stubs/name.java on a free port of localhost (stopped when the JVM ends); returns its address. */
	public static String startStub(String name, String arg) throws IOException {
		Path dir = Path.of("").toAbsolutePath();
		while (!Files.isDirectory(dir.resolve("stubs")))
			dir = dir.getParent();
		// The stub's .java source runs directly on the JVM that runs the tests. Port "0" asks the
		// stub for a free port.
		Process stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				dir.resolve("stubs/" + name + ".java").toString(), "0", arg).redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
		// stderr is merged in, so the first line the stub prints on either stream is what gets
		// returned.
		return new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
	}

	/** Runs opener and returns the title and labels of the dialog it opens (at once or later), then closes it. */
	public static String readDialog(Runnable opener) {
		Display display = Display.getDefault();
		StringBuilder seen = new StringBuilder();
		Runnable[] watch = new Runnable[1];
		// This polls every 50 ms until a visible shell appears, reads it, closes it and stops
		// rescheduling.
		watch[0] = () -> {
			for (Shell shell : display.getShells()) {
				if (shell.isVisible()) {
					labels(shell, seen.append(shell.getText()));
					shell.close();
					return;
				}
			}
			display.timerExec(50, watch[0]);
		};
		display.timerExec(50, watch[0]);
		opener.run();
		// After 10 s with no dialog, an empty string is returned.
		for (long end = System.currentTimeMillis() + 10000; seen.length() == 0 && System.currentTimeMillis() < end;) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return seen.toString();
	}

	private static void labels(Composite parent, StringBuilder seen) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Label label)
				seen.append('|').append(label.getText());
			else if (child instanceof Composite composite)
				labels(composite, seen);
		}
	}
}
