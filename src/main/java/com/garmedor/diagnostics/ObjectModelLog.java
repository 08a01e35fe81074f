/*
 * Logs object model metrics at info level when the system property is true; isEnabled reads the
 * property again on each call.
 */
package com.garmedor.diagnostics;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

/** The object model metrics, on with -Dcom.garmedor.om.metrics=true. */
public final class ObjectModelLog {

	private static final Logger LOG = LoggerFactory.getLogger(ObjectModelLog.class);

	private ObjectModelLog() {
	}

	public static boolean isEnabled() {
		return Boolean.getBoolean("com.garmedor.om.metrics");
	}

	public static void log(String tag, ObjectModelMetrics metrics) {
		// strip removes the trailing newline that toLogString appends.
		LOG.info(metrics.toLogString(tag).strip());
	}
}
