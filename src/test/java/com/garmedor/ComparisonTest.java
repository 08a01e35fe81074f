/*
 * Runs whole comparisons on files written to a temp folder. The compare helper maps paths to
 * roles, then loads and compares a DeltaDoc. The tests check role mapping and titles, two-way and
 * three-way deltas, folder entries, and errors for sides that cannot be read.
 */
package com.garmedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.Delta.Range;
import com.garmedor.FolderEntry.Status;
import com.garmedor.script.Role;
import com.garmedor.structure.jobs.FolderCompareJobSupport;
import com.norvabex.io.FileType;
import com.norvabex.io.FileUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The comparison rules: arguments to roles, text deltas, conflicts, folder entries, unreadable sides. */
class ComparisonTest {

	@TempDir
	Path dir;

	private DeltaDoc compare(String... paths) throws Exception {
		Map<Role, UriInfo> sides = UriInfo.processCmdLineArgs(List.of(paths));
		DeltaDoc doc = new DeltaDoc(sides, null);
		doc.load();
		doc.compare();
		// Joining the folder-compare job family blocks until background folder work ends, so
		// entries and isWorking are final when the test checks them.
		Job.getJobManager().join(FolderCompareJobSupport.FAMILY, null);
		return doc;
	}

	private String file(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text).toString();
	}

	@Test
	void argumentsMapToRolesAgainstPwdWithTitles() throws Exception {
		Files.createDirectory(dir.resolve("d"));
		// Arguments are resolved against dir as the working folder, so "../x/ref.txt" becomes
		// x/ref.txt beside dir, a path that need not exist. The third argument takes the REF role.
		List<String> args = List.of("a.txt", "d", "../x/ref.txt").stream()
				.map(arg -> FileUtil.resolvePath(arg, dir.toString())).toList();
		Map<Role, UriInfo> sides = UriInfo.processCmdLineArgs(args);
		String[] titles = new String[Role.count()];
		// There is one title slot per role. Only ONE is filled, so the display name shows "Mine"
		// for it and the last path segment for each other side, and TWO's title stays null.
		titles[Role.ONE.toInt()] = "Mine";
		UriInfoUtil.addTitles(sides, titles);
		assertEquals(dir.resolve("a.txt").toString(), sides.get(Role.ONE).path());
		assertEquals(FileType.FOLDER, sides.get(Role.TWO).type());
		assertEquals(dir.resolveSibling("x/ref.txt").toString(), sides.get(Role.REF).path());
		assertEquals("Mine <-> d <-> ref.txt", new DeltaDoc(sides, null).displayName());
		assertNull(sides.get(Role.TWO).title());
	}

	@Test
	void twoWayDeltasCoverTheChangedLines() throws Exception {
		DeltaDoc doc = compare(file("a", "1\n2\n3\n4\n5\n"), file("b", "1\nX\n3\n4\n5\n6\n"));
		assertEquals(List.of(new Delta(null, new Range(1, 2), new Range(1, 2), false),
				new Delta(null, new Range(5, 5), new Range(5, 6), false)), doc.deltas());
	}

	@Test
	void threeWayMarksOverlappingChangesAsOneConflict() throws Exception {
		String ref = file("ref", "a\nb\nc\nd\ne\nf\ng\n");
		DeltaDoc doc = compare(file("one", "a\nB\nc\nd\ne\nF\ng\n"), file("two", "a\nX\nc\nD\nD2\ne\nf\ng\n"), ref);
		// Delta ranges come in the order ref, one, two. b changed in both one and two, so (1,2) is
		// a conflict. d became D and D2 only in two, which gives two (3,5). f became F only in
		// one, at index 5 in ref but at index 6 in two because of the extra line.
		assertEquals(List.of(new Delta(new Range(1, 2), new Range(1, 2), new Range(1, 2), true),
				new Delta(new Range(3, 4), new Range(3, 4), new Range(3, 5), false),
				new Delta(new Range(5, 6), new Range(5, 6), new Range(6, 7), false)), doc.deltas());
	}

	@Test
	void folderEntriesGetTheirStatus() throws Exception {
		for (String side : new String[] { "l", "r" }) {
			Files.createDirectories(dir.resolve(side + "/sub"));
			file(side + "/same.txt", "same");
			file(side + "/sub/changed.txt", side);
			file(side + "/only-" + side + ".txt", "");
		}
		// The folder lonely exists only on the left, and its file gets its own ONLY_LEFT entry.
		// Entries are sorted by path, with folders flagged true.
		file(Files.createDirectory(dir.resolve("l/lonely")) + "/x.txt", "");
		DeltaDoc doc = compare(dir.resolve("l").toString(), dir.resolve("r").toString());
		assertEquals(FileType.FOLDER, doc.fileType());
		assertFalse(doc.isWorking());
		// sub is CHANGED because sub/changed.txt holds "l" on one side and "r" on the other, while
		// same.txt matches.
		assertEquals(List.of(new FolderEntry("lonely", Status.ONLY_LEFT, true),
				new FolderEntry("lonely/x.txt", Status.ONLY_LEFT, false), new FolderEntry("only-l.txt", Status.ONLY_LEFT, false),
				new FolderEntry("only-r.txt", Status.ONLY_RIGHT, false),
				new FolderEntry("same.txt", Status.SAME, false), new FolderEntry("sub", Status.CHANGED, true),
				new FolderEntry("sub/changed.txt", Status.CHANGED, false)), doc.entries());
	}

	@Test
	void anUnreadableSideIsReportedNotThrown() throws Exception {
		String missing = dir.resolve("misspelt.txt").toString();
		// A missing side does not throw; the doc carries an error text and no deltas.
		DeltaDoc doc = compare(file("a", "x\n"), missing);
		assertEquals("Cannot read " + missing + ": not found", doc.error());
		assertTrue(doc.deltas().isEmpty());
		for (String side : new String[] { "l", "r" }) // a link to nowhere cannot be compared by content
			Files.createSymbolicLink(Files.createDirectories(dir.resolve(side)).resolve("link"), dir.resolve("nowhere"));
		doc = compare(dir.resolve("l").toString(), dir.resolve("r").toString());
		// With only dangling links in both folders, the error names the document rather than the
		// link. The failure message prints the whole error.
		assertTrue(doc.error().startsWith("Cannot read " + doc.getName() + ": "), doc.error());
	}
}
