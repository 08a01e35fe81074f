/*
 * Measures text comparisons: handles matches the text kind, and measure counts each side's lines,
 * all deltas, and the deltas marked as conflicts.
 */
package com.garmedor.diagnostics;

import com.garmedor.Delta;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;

import java.util.LinkedHashMap;
import java.util.Map;

/** Text comparisons: lines per side, deltas and conflicts. */
public enum TextObjectModelMetricsSource implements ObjectModelMetricsSource {
	INSTANCE;

	@Override
	public boolean handles(IDeltaDoc doc) {
		return "text".equals(ObjectModelMetricsSource.kindOf(doc));
	}

	@Override
	public ObjectModelMetrics measure(IDeltaDoc doc) {
		Map<String, Long> counts = new LinkedHashMap<>();
		for (Role role : ObjectModelMetricsSource.sides(doc))
			counts.put("lines." + ObjectModelMetricsSource.name(role), doc.text(role).lines().count());
		counts.put("deltas", (long) doc.deltas().size());
		// Conflicts are a subset of the deltas, so this count never exceeds the one above.
		counts.put("conflicts", doc.deltas().stream().filter(Delta::conflict).count());
		return new ObjectModelMetrics(doc.displayName(), "text", counts);
	}
}
