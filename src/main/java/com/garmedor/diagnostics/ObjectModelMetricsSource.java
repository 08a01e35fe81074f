package com.garmedor.diagnostics;

import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;
import com.norvabex.io.FileType;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Measures the comparisons of one kind (see {@link #kindOf(IDeltaDoc)}). */
public interface ObjectModelMetricsSource {

	boolean handles(IDeltaDoc doc);

	ObjectModelMetrics measure(IDeltaDoc doc);

	/** The one kind of a comparison: folder; else image (by extension); else binary (a NUL byte); else text. */
	static String kindOf(IDeltaDoc doc) {
		if (doc.fileType() == FileType.FOLDER)
			return "folder";
		// Any side whose lowercased path ends in an image extension makes the whole comparison an
		// image.
		if (sides(doc).stream().anyMatch(r -> doc.uriInfo(r).path().toLowerCase(Locale.ROOT).matches(".*\\.(png|gif|jpe?g|bmp|ico|tiff?)")))
			return "image";
		// Only the loaded texts are checked. A side never read gives "" and counts as text.
		return sides(doc).stream().anyMatch(r -> doc.text(r).indexOf('\0') >= 0) ? "binary" : "text";
	}

	/** The roles that have a side. */
	static List<Role> sides(IDeltaDoc doc) {
		return Arrays.stream(Role.values()).filter(r -> doc.uriInfo(r) != null).toList();
	}

	/** "one", "two", "ref": the count name of a side. */
	static String name(Role role) {
		return role.name().toLowerCase();
	}
}
