/*
 * Measures binary comparisons: handles accepts a document whose kind from
 * ObjectModelMetricsSource.kindOf is "binary", and measure records each side's size on disk, in
 * side order, plus an equality flag.
 */
package com.garmedor.bin.diagnostics;

import com.garmedor.diagnostics.ObjectModelMetrics;
import com.garmedor.diagnostics.ObjectModelMetricsSource;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Binary file comparisons (content with a NUL byte): the size of each side in bytes and whether they are equal. */
public enum BinaryObjectModelMetricsSource implements ObjectModelMetricsSource {
	INSTANCE;

	@Override
	public boolean handles(IDeltaDoc doc) {
		return "binary".equals(ObjectModelMetricsSource.kindOf(doc));
	}

	@Override
	public ObjectModelMetrics measure(IDeltaDoc doc) {
		Map<String, Long> counts = new LinkedHashMap<>();
		List<Role> sides = ObjectModelMetricsSource.sides(doc);
		for (Role role : sides)
			counts.put("bytes." + ObjectModelMetricsSource.name(role), new File(doc.uriInfo(role).path()).length());
		// distinct() leaves one value only when every side's text is the same, giving 1; two
		// differing sides give 0.
		counts.put("equal", sides.stream().map(doc::text).distinct().count() == 1 ? 1L : 0L);
		return new ObjectModelMetrics(doc.displayName(), "binary", counts);
	}
}
