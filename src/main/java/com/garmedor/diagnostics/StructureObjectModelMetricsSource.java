/*
 * Measures folder comparisons: handles matches the folder kind, and measure counts all entries,
 * then entries per FolderEntry status in enum order.
 */
package com.garmedor.diagnostics;

import com.garmedor.FolderEntry;
import com.garmedor.interfaces.IDeltaDoc;

import java.util.LinkedHashMap;
import java.util.Map;

/** Folder comparisons: entries, and entries by status. */
public enum StructureObjectModelMetricsSource implements ObjectModelMetricsSource {
	INSTANCE;

	@Override
	public boolean handles(IDeltaDoc doc) {
		return "folder".equals(ObjectModelMetricsSource.kindOf(doc));
	}

	@Override
	public ObjectModelMetrics measure(IDeltaDoc doc) {
		Map<String, Long> counts = new LinkedHashMap<>();
		counts.put("entries", (long) doc.entries().size());
		for (FolderEntry.Status status : FolderEntry.Status.values())
			counts.put(status.name().toLowerCase(), doc.entries().stream().filter(e -> e.status() == status).count());
		return new ObjectModelMetrics(doc.displayName(), "folder", counts);
	}
}
