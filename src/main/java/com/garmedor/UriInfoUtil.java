/*
 * Logs the sides of a comparison and applies titles given by role index.
 */
package com.garmedor;

import com.garmedor.script.Role;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Map;

public final class UriInfoUtil {

	private static final Logger LOG = LoggerFactory.getLogger(UriInfoUtil.class);

	private UriInfoUtil() {
	}

	public static void log(Map<Role, UriInfo> uriInfos) {
		uriInfos.forEach((role, info) -> LOG.info("  " + role + ": " + info));
	}

	/** Gives each side the title at its role's index, where there is one. */
	public static void addTitles(Map<Role, UriInfo> uriInfos, String[] titles) {
		uriInfos.forEach((role, info) -> {
			// titles is indexed by role.toInt(), so it must be long enough for every role in the
			// map; a null entry leaves that side's title as it was.
			if (titles[role.toInt()] != null)
				info.setTitle(titles[role.toInt()]);
		});
	}
}
