package com.garmedor;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

/** The documents whose restore failed, each for the version it failed in; persisted by StateBoss. */
public class RestoreQuarantine {

	private static final Logger LOG = LoggerFactory.getLogger(RestoreQuarantine.class);

	/** Document id -> version. */
	final Map<String, String> versions = new HashMap<>();

	public boolean isQuarantined(String id, String version) {
		return version.equals(versions.get(id));
	}

	public void quarantine(String id, String reason, String version) {
		versions.put(id, version);
		LOG.warn("[restore-audit] quarantined id=" + id + " reason=" + reason + " version=" + version);
	}
}
