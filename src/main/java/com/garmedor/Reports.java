package com.garmedor;

import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaController;
import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvabex.io.FileType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** The reports of a comparison: an HTML page, a unified patch, a JSON document (which reopens it). */
public final class Reports {

	/** The marker of a JSON report. */
	public static final String FORMAT = "garmedor-report";

	private static final String[] MARK_CLASS = { "", "d", "c" };

	private Reports() {
	}

	/** The roles shown: REF, ONE, TWO in three-way, else ONE, TWO. */
	public static List<Role> roles(IDeltaDoc doc) {
		return doc.isThreeWay() ? List.of(Role.REF, Role.ONE, Role.TWO) : List.of(Role.ONE, Role.TWO);
	}

	public static List<String> lines(String text) {
		return text.lines().toList();
	}

	/** Per line of a side: 0 = same, 1 = in a delta, 2 = in a conflict. */
	public static int[] marks(IDeltaDoc doc, Role role) {
		int[] marks = new int[lines(doc.text(role)).size()];
		for (Delta delta : doc.deltas()) {
			for (int i = delta.range(role).start(); i < Math.min(delta.range(role).end(), marks.length); i++)
				marks[i] = delta.conflict() ? 2 : 1;
		}
		return marks;
	}

	/** One self-contained page: the sides in columns with the delta lines marked, or the entry table. */
	public static String html(IDeltaDoc doc) {
		StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
				.append(esc(doc.displayName())).append("</title><style>")
				.append("body{font-family:sans-serif}table{border-collapse:collapse;width:100%}")
				.append("th,td{border:1px solid #bbb;padding:2px 6px;text-align:left;vertical-align:top}")
				.append(".t div{font:12px monospace;white-space:pre;min-height:1.2em}.d,.CHANGED{background:#ffec96}")
				.append(".c{background:#ffb4b4}.ONLY_LEFT{background:#c8e6ff}.ONLY_RIGHT{background:#c8ffc8}")
				.append("</style></head><body>\n<h1>").append(esc(doc.displayName())).append("</h1>\n<p>")
				.append(esc(DeltaController.summary(doc))).append("</p>\n<table>\n<tr>");
		for (Role role : roles(doc))
			sb.append("<th>").append(esc(doc.uriInfo(role).displayTitle())).append("<br><small>")
					.append(esc(doc.uriInfo(role).path())).append("</small></th>");
		sb.append("</tr>\n");
		if (doc.fileType() == FileType.FOLDER) {
			for (FolderEntry entry : doc.entries())
				sb.append("<tr class=\"").append(entry.status()).append("\"><td>").append(esc(entry.path()))
						.append(entry.folder() ? "/" : "").append("</td><td>").append(entry.status()).append("</td></tr>\n");
		} else {
			sb.append("<tr>");
			for (Role role : roles(doc)) {
				sb.append("<td class=\"t\">\n");
				List<String> lines = lines(doc.text(role));
				int[] marks = marks(doc, role);
				for (int i = 0; i < lines.size(); i++)
					sb.append("<div class=\"").append(MARK_CLASS[marks[i]]).append("\">").append(esc(lines.get(i)))
							.append("</div>\n");
				sb.append("</td>");
			}
			sb.append("</tr>\n");
		}
		return sb.append("</table>\n</body></html>\n").toString();
	}

	/** A unified diff of ONE against TWO (folders: of every changed or one-sided file). */
	public static String patch(IDeltaDoc doc) throws IOException {
		UriInfo one = doc.uriInfo(Role.ONE), two = doc.uriInfo(Role.TWO);
		if (doc.fileType() != FileType.FOLDER)
			return diff(one.path(), two.path(), lines(doc.text(Role.ONE)), lines(doc.text(Role.TWO)));
		StringBuilder sb = new StringBuilder();
		for (FolderEntry entry : doc.entries()) {
			if (!entry.folder() && entry.status() != FolderEntry.Status.SAME) {
				Path a = Path.of(one.path(), entry.path()), b = Path.of(two.path(), entry.path());
				sb.append(diff(name(a), name(b), read(a), read(b)));
			}
		}
		return sb.toString();
	}

	/** The file's name in a patch header; /dev/null for a file that is not there (created or deleted). */
	private static String name(Path file) {
		return Files.exists(file) ? file.toString() : "/dev/null";
	}

	private static List<String> read(Path file) throws IOException {
		return Files.isRegularFile(file) ? lines(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)) : List.of();
	}

	private static String diff(String nameA, String nameB, List<String> a, List<String> b) {
		StringBuilder sb = new StringBuilder();
		for (String line : UnifiedDiffUtils.generateUnifiedDiff(nameA, nameB, a, DiffUtils.diff(a, b), 3)) {
			if (line.startsWith("@@")) // an empty side is line 0, as patch(1) expects of a created or deleted file
				line = line.replace("-1,0 ", "-0,0 ").replace("+1,0 ", "+0,0 ");
			sb.append(line).append('\n');
		}
		return sb.toString();
	}

	/** Kind, sides (role, path, title) and deltas (line ranges per role, conflict) or entries. */
	public static String json(IDeltaDoc doc) {
		JsonObject report = new JsonObject();
		report.addProperty("format", FORMAT);
		report.addProperty("kind", doc.fileType() == FileType.FOLDER ? "folder" : "file");
		report.addProperty("threeWay", doc.isThreeWay());
		JsonArray sides = new JsonArray();
		for (Role role : roles(doc)) {
			JsonObject side = new JsonObject();
			side.addProperty("role", role.name());
			side.addProperty("path", doc.uriInfo(role).path());
			side.addProperty("title", doc.uriInfo(role).title());
			sides.add(side);
		}
		report.add("sides", sides);
		JsonArray items = new JsonArray();
		if (doc.fileType() == FileType.FOLDER) {
			for (FolderEntry entry : doc.entries()) {
				JsonObject item = new JsonObject();
				item.addProperty("path", entry.path());
				item.addProperty("status", entry.status().name());
				item.addProperty("folder", entry.folder());
				items.add(item);
			}
		} else {
			for (Delta delta : doc.deltas()) {
				JsonObject item = new JsonObject();
				for (Role role : roles(doc)) {
					JsonArray range = new JsonArray();
					range.add(delta.range(role).start());
					range.add(delta.range(role).end());
					item.add(role.name().toLowerCase(), range);
				}
				item.addProperty("conflict", delta.conflict());
				items.add(item);
			}
		}
		report.add(doc.fileType() == FileType.FOLDER ? "entries" : "deltas", items);
		return new GsonBuilder().setPrettyPrinting().create().toJson(report);
	}

	/** The sides of a JSON report (with their titles); IllegalArgumentException when the text is not one. */
	public static Map<Role, UriInfo> fromJson(String text) {
		try {
			JsonObject report = JsonParser.parseString(text).getAsJsonObject();
			if (!FORMAT.equals(report.get("format").getAsString()))
				throw new IllegalArgumentException("format is not " + FORMAT);
			FileType type = "folder".equals(report.get("kind").getAsString()) ? FileType.FOLDER : FileType.FILE;
			Map<Role, UriInfo> sides = new EnumMap<>(Role.class);
			for (JsonElement element : report.getAsJsonArray("sides")) {
				JsonObject side = element.getAsJsonObject();
				UriInfo info = new UriInfo(side.get("path").getAsString(), type);
				if (side.has("title"))
					info.setTitle(side.get("title").getAsString());
				sides.put(Role.valueOf(side.get("role").getAsString()), info);
			}
			if (!sides.containsKey(Role.ONE) || !sides.containsKey(Role.TWO))
				throw new IllegalArgumentException("sides ONE and TWO missing");
			return sides;
		} catch (RuntimeException ex) { // not JSON, not an object, a member missing or of another type
			throw new IllegalArgumentException("not a JSON report: " + ex.getMessage(), ex);
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
