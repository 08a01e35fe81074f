/*
 * Wraps one java.util.logging logger per name, mapping debug to FINE, warn to WARNING and error to
 * SEVERE.
 */
package com.norvabex.util.logging;

import java.util.logging.Level;

/** A thin logger over java.util.logging; the console log shows what it writes. */
public final class Logger {

	private final java.util.logging.Logger log;

	/**
	 * The constructor is package-private, and LoggerFactory.getLogger creates these from a class
	 * name.
	 */
	Logger(String name) {
		log = java.util.logging.Logger.getLogger(name);
	}

	public boolean isInfoEnabled() {
		return log.isLoggable(Level.INFO);
	}

	public void debug(String msg) {
		log.fine(msg);
	}

	public void info(String msg) {
		log.info(msg);
	}

	public void warn(String msg) {
		log.warning(msg);
	}

	public void warn(String msg, Throwable t) {
		log.log(Level.WARNING, msg, t);
	}

	public void error(String msg) {
		log.severe(msg);
	}

	public void error(String msg, Throwable t) {
		log.log(Level.SEVERE, msg, t);
	}
}
