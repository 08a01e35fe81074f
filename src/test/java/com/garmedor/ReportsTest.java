/*
 * Builds one two-way comparison of two files written to a temp folder and checks three reports
 * made from it. The HTML report shows both sides with the deltas marked. The unified patch is
 * applied back to the left text with java-diff-utils. The JSON report is read back to its sides,
 * and JSON that is not such a report is refused.
 */
package com.garmedor;

import static org.junit.jupiter.api.Assertions.*;

import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;
import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportsTest {

	private static final String ONE = "a\nb\nc\nd\n", TWO = "a\nB\nc\nd\ne\n";

	@TempDir
	Path dir;

	/** A two-way text comparison: b changed to B, e added. */
	private IDeltaDoc doc() throws IOException {
		UriInfo one = new UriInfo(Files.writeString(dir.resolve("left.txt"), ONE).toString());
		UriInfo two = new UriInfo(Files.writeString(dir.resolve("right.txt"), TWO).toString());
		// The angle brackets let the HTML test see the title escaped and the JSON test see it come
		// back unchanged. right.txt has no title and shows its file name.
		one.setTitle("Left <1>");
		DeltaDoc doc = new DeltaDoc(Map.of(Role.ONE, one, Role.TWO, two), null);
		doc.load();
		doc.compare();
		return doc;
	}

	@Test
	void htmlShowsBothSidesWithTheDeltasMarked() throws IOException {
		String html = Reports.html(doc());
		assertTrue(html.contains("<th>Left &lt;1&gt;<br><small>" + dir.resolve("left.txt") + "</small></th><th>right.txt"), html);
		// Each line becomes a div whose class is "d" inside a delta and empty outside it, so b on
		// the left and B and e on the right are marked.
		assertTrue(html.contains("<div class=\"\">a</div>\n<div class=\"d\">b</div>"), html);
		assertTrue(html.contains("<div class=\"d\">B</div>\n<div class=\"\">c</div>\n<div class=\"\">d</div>\n<div class=\"d\">e</div>"), html);
		assertTrue(html.contains("2 deltas, 0 conflicts"), html);
	}

	@Test
	void patchAppliesBack() throws Exception {
		String patch = Reports.patch(doc());
		assertTrue(patch.startsWith("--- " + dir.resolve("left.txt") + "\n+++ " + dir.resolve("right.txt") + "\n@@ -1,4 +1,5 @@\n"), patch);
		List<String> one = ONE.lines().toList();
		assertEquals(TWO.lines().toList(), DiffUtils.patch(one, UnifiedDiffUtils.parseUnifiedDiff(patch.lines().toList())));
	}

	@Test
	void jsonReportReopensItsSides() throws IOException {
		String json = Reports.json(doc());
		var report = JsonParser.parseString(json).getAsJsonObject();
		assertEquals("file", report.get("kind").getAsString());
		// The second delta, e added, is [4,4] on the left and [4,5] on the right, the same
		// zero-based half-open ranges Delta uses.
		assertEquals("[4,4]", report.getAsJsonArray("deltas").get(1).getAsJsonObject().get("one").toString());
		assertEquals("[4,5]", report.getAsJsonArray("deltas").get(1).getAsJsonObject().get("two").toString());
		Map<Role, UriInfo> sides = Reports.fromJson(json);
		// Comparing as lists checks that the sides come back in role order, ONE before TWO.
		assertEquals(List.of(Role.ONE, Role.TWO), List.copyOf(sides.keySet()));
		assertEquals(dir.resolve("left.txt").toString(), sides.get(Role.ONE).path());
		assertEquals("Left <1>", sides.get(Role.ONE).title());
		assertEquals(dir.resolve("right.txt").toString(), sides.get(Role.TWO).path());
		assertNull(sides.get(Role.TWO).title());
	}

	@Test
	void otherFilesAreRefused() {
		// Plain text, a JSON array, an object without the format field, and a marked report with
		// an empty sides list must all throw IllegalArgumentException.
		for (String text : List.of("plain text", "[1, 2]", "{\"sides\": []}", "{\"format\": \"garmedor-report\", \"kind\": \"file\", \"sides\": []}"))
			assertThrows(IllegalArgumentException.class, () -> Reports.fromJson(text), text);
	}
}
