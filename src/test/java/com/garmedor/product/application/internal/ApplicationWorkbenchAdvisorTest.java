/*
 * Checks the workbench advisor's exception handling. The handler declines ordinary exceptions and
 * null, returning false. It accepts OutOfMemoryError, alone or as a cause, returning true and
 * opening a dialog, which is read through TestHelp.readDialog. A second test shows that uncaught
 * exceptions on other threads, once the advisor exists, still print the JVM's usual message to
 * System.err.
 */
package com.garmedor.product.application.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.garmedor.TestHelp;
import com.garmedor.interfaces.IExceptionHandler;
import com.garmedor.ui.UIMsg;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ApplicationWorkbenchAdvisorTest {

	@Test
	void outOfMemoryIsToldOtherErrorsPassOn() {
		IExceptionHandler handler = ApplicationWorkbenchAdvisor.getInstance().getExceptionHandler();
		// Because of ||, null is only tried after the first call returns false, and both calls
		// must return false.
		assertFalse(handler.handleException(new IllegalStateException("other")) || handler.handleException(null));
		// A one-element array lets the lambda pass the handler's result back out.
		boolean[] handled = new boolean[1];
		for (Throwable oom : new Throwable[] { new OutOfMemoryError(), new RuntimeException(new OutOfMemoryError()) }) {
			String shown = TestHelp.readDialog(() -> handled[0] = handler.handleException(oom));
			assertTrue(handled[0]);
			// readDialog returns the title followed by "|" and each label, so the title is the
			// prefix and the message is one of the labels.
			assertTrue(shown.startsWith(UIMsg.OutOfMemory_title) && shown.contains("|" + UIMsg.OutOfMemory_message), shown);
		}
	}

	@Test
	void otherUncaughtExceptionsArePrinted() throws Exception {
		// Called only to make sure the advisor exists before the worker thread throws.
		ApplicationWorkbenchAdvisor.getInstance();
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.err is swapped for a buffer while the worker runs, and the finally block restores
		// it even if join is interrupted.
		System.setErr(new PrintStream(printed, true));
		try {
			Thread thread = new Thread(() -> {
				throw new IllegalStateException("lost");
			}, "worker");
			thread.start();
			thread.join();
		} finally {
			System.setErr(err);
		}
		assertTrue(printed.toString().startsWith("Exception in thread \"worker\" java.lang.IllegalStateException: lost"),
				printed.toString());
	}
}
