package com.garmedor.diagnostics;

import com.garmedor.App;
import com.garmedor.interfaces.IDeltaDoc;
import com.norvabex.io.FileType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Asks the registered sources for the metrics of comparisons. */
public final class ObjectModelMetricsCollector {

	private static final List<ObjectModelMetricsSource> SOURCES = new CopyOnWriteArrayList<>();

	private ObjectModelMetricsCollector() {
	}

	public static void register(ObjectModelMetricsSource source) {
		if (!SOURCES.contains(source))
			SOURCES.add(source);
	}

	/** The metrics of the source that handles the document; no counts when none is registered. */
	public static ObjectModelMetrics collect(IDeltaDoc doc) {
		for (ObjectModelMetricsSource source : SOURCES) {
			if (source.handles(doc))
				return source.measure(doc);
		}
		return new ObjectModelMetrics(doc.displayName(), ObjectModelMetricsSource.kindOf(doc), Map.of());
	}

	/** The metrics of every comparison that has an open view. */
	public static List<ObjectModelMetrics> collectAllOpen() {
		List<ObjectModelMetrics> metrics = new ArrayList<>();
		for (FileType type : FileType.values()) {
			for (IDeltaDoc doc : App.instance().docBoss().getAll(type, true))
				metrics.add(collect(doc));
		}
		return metrics;
	}
}
