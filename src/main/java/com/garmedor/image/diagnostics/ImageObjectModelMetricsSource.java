/*
 * Measures image comparisons: handles matches the image kind, and measure decodes each side's file
 * with SWT ImageData to record its width and height under keys suffixed with the side name.
 */
package com.garmedor.image.diagnostics;

import com.garmedor.diagnostics.ObjectModelMetrics;
import com.garmedor.diagnostics.ObjectModelMetricsSource;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.ImageData;

/** Image file comparisons (by extension): width and height of each side, -1 when it cannot be read. */
public enum ImageObjectModelMetricsSource implements ObjectModelMetricsSource {
	INSTANCE;

	@Override
	public boolean handles(IDeltaDoc doc) {
		return "image".equals(ObjectModelMetricsSource.kindOf(doc));
	}

	@Override
	public ObjectModelMetrics measure(IDeltaDoc doc) {
		Map<String, Long> counts = new LinkedHashMap<>();
		for (Role role : ObjectModelMetricsSource.sides(doc)) {
			// Both stay -1 when decoding throws SWTException, so an unreadable side still gets
			// both keys.
			long width = -1;
			long height = -1;
			try {
				// Decodes the whole file from its path; a missing or undecodable file throws
				// SWTException.
				ImageData data = new ImageData(doc.uriInfo(role).path());
				width = data.width;
				height = data.height;
			} catch (SWTException e) {
				// not readable as an image: -1
			}
			counts.put("width." + ObjectModelMetricsSource.name(role), width);
			counts.put("height." + ObjectModelMetricsSource.name(role), height);
		}
		return new ObjectModelMetrics(doc.displayName(), "image", counts);
	}
}
