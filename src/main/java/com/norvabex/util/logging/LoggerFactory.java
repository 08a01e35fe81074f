/*
 * Creates Loggers named after a class. When the class is first loaded, it removes every handler of
 * the root java.util.logging logger and adds one console handler that prints a line per record.
 */
package com.norvabex.util.logging;

import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public final class LoggerFactory {

	static {
		// one line a record on the console (stdout of the program, with -consoleLog)
		java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
		for (java.util.logging.Handler h : root.getHandlers())
			root.removeHandler(h);
		ConsoleHandler handler = new ConsoleHandler();
		handler.setFormatter(new Formatter() {
			@Override
			public String format(LogRecord r) {
				String name = r.getLoggerName();
				// The logger name is cut to its last segment, so an INFO record from
				// com.garmedor.ui.actions.ReportAction reads INFO [ReportAction] followed by the
				// message.
				String text = r.getLevel() + " [" + name.substring(name.lastIndexOf('.') + 1) + "] "
						+ formatMessage(r) + System.lineSeparator();
				// A record that carries an exception gets its full stack trace appended after the
				// line.
				if (r.getThrown() != null) {
					java.io.StringWriter sw = new java.io.StringWriter();
					r.getThrown().printStackTrace(new java.io.PrintWriter(sw));
					text += sw;
				}
				return text;
			}
		});
		root.addHandler(handler);
	}

	private LoggerFactory() {
	}

	public static Logger getLogger(Class<?> clazz) {
		// Each call builds a new wrapper, but java.util.logging returns the same underlying logger
		// for the same name.
		return new Logger(clazz.getName());
	}
}
