package com.garmedor.diagnostics;

import java.util.Map;

/** What a source measured of one comparison: its name, its kind and named counts. */
public record ObjectModelMetrics(String document, String kind, Map<String, Long> counts) {

	/** One line, e.g. "[om] tag: text 'a.txt - b.txt' {lines.one=3, ...}". */
	public String toLogString(String tag) {
		return "[om] " + tag + ": " + kind + " '" + document + "' " + counts + "\n";
	}
}
