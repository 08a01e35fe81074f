/*
 * Formats the [restore-audit] log lines of the startup restore. The text set by setSessionContext
 * is appended to every phase-duration line until clearSessionContext empties it; it lives in one
 * static field shared by all phase scopes. beginPhase suits try-with-resources, so the duration is
 * logged when the block ends.
 */
package com.garmedor;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

/** The [restore-audit] log lines of the startup restore (UI thread). */
public final class RestoreAudit {

	private static final Logger LOG = LoggerFactory.getLogger(RestoreAudit.class);

	private static String context = "";

	private RestoreAudit() {
	}

	public static void logSkipQuarantined(String id, String reason) {
		LOG.info("[restore-audit] skip id=" + id + " reason=" + reason);
	}

	public static void setSessionContext(int index, int total, String id, String name) {
		// index is zero-based and printed one-based: index 0 of 3 gives session=1/3.
		context = " session=" + (index + 1) + "/" + total + " id=" + id + " name=" + name;
	}

	public static void clearSessionContext() {
		context = "";
	}

	public static PhaseScope beginPhase(String phase) {
		return new PhaseScope(phase, System.currentTimeMillis());
	}

	public static void logFailure(String id, String phase, String reason, Throwable t) {
		LOG.warn("[restore-audit] failure id=" + id + " phase=" + phase + " reason=" + reason, t);
	}

	/** Logs the phase's duration when closed. */
	public record PhaseScope(String phase, long startMs) implements AutoCloseable {
		@Override
		public void close() {
			LOG.info("[restore-audit] phase=" + phase + context + " durationMs=" + (System.currentTimeMillis() - startMs));
		}
	}
}
