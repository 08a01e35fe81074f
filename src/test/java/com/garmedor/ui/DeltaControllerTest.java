/*
 * Tests DeltaController operations on real documents. Each test writes files into a temp directory
 * and builds a DeltaDoc whose sides are ONE, TWO and REF, in argument order. It loads the
 * document, shows it in a DeltaView on a fresh shell, compares it, and then drives the view's
 * controller. Assertions check document text, deltas, dirty flags and the files on disk. For
 * folder comparisons the view's selectedEntry is fixed to a given entry, and the test waits for
 * the compare and sync jobs, which run in the background.
 */
package com.garmedor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.DeltaDoc;
import com.garmedor.FolderEntry;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;
import com.garmedor.structure.jobs.FolderCompareJobSupport;
import com.garmedor.structure.jobs.SyncJobSupport;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The comparison operations on real documents in a DeltaView (SWT, run under Xvfb). */
class DeltaControllerTest {

	/**
	 * Sides are assigned in this order, so at most three paths can be passed.
	 */
	private static final Role[] ROLES = { Role.ONE, Role.TWO, Role.REF };

	@TempDir
	Path dir;
	private final Shell shell = new Shell(Display.getDefault());

	@AfterEach
	void dispose() {
		shell.dispose();
	}

	/**
	 * merged is null for plain two-side comparisons, and entry is null when no folder entry is
	 * selected.
	 */
	private DeltaView view(UriInfo merged, FolderEntry entry, String... paths) {
		Map<Role, UriInfo> sides = new EnumMap<>(Role.class);
		for (int i = 0; i < paths.length; i++)
			sides.put(ROLES[i], new UriInfo(paths[i]));
		DeltaDoc doc = new DeltaDoc(sides, merged);
		DeltaView view = new DeltaView(null, shell, () -> {
		}) {
			@Override
			public FolderEntry selectedEntry() {
				return entry;
			}
		};
		// The document is loaded before the view gets it, and compared only afterwards.
		doc.load();
		view.setInput(doc);
		doc.compare();
		return view;
	}

	private String file(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text).toString();
	}

	private DeltaView texts(String... texts) throws Exception {
		String[] paths = new String[texts.length];
		for (int i = 0; i < texts.length; i++)
			paths[i] = file("f" + i, texts[i]);
		return view(null, null, paths);
	}

	@Test
	void navigatesInOrderAndStopsAtTheEnds() throws Exception {
		// "b/B" and "d/D" give two deltas, index 0 and index 1.
		DeltaView view = texts("a\nb\nc\nd\n", "a\nB\nc\nD\n");
		DeltaController c = view.controller();
		assertFalse(c.canGo(-1, false));
		c.go(1, false);
		c.go(1, false);
		// After two forward steps the current delta is the last one, so a further forward step is
		// not allowed.
		assertEquals(1, view.currentDelta());
		assertFalse(c.canGo(1, false));
		c.go(-1, false);
		assertEquals(0, view.currentDelta());
		assertFalse(c.canGo(-1, false));
	}

	@Test
	void copyRightRecomputes() throws Exception {
		DeltaView view = texts("a\nb\nc\nd\n", "a\nB\nc\nD\n");
		// Delta 1 is "d" against "D". Copying ONE to TWO turns TWO's "D" into "d", which leaves
		// only the "b/B" delta after the recompute.
		view.setCurrentDelta(1);
		view.controller().copy(Role.ONE, Role.TWO);
		assertEquals("a\nB\nc\nd\n", view.getInput().text(Role.TWO));
		assertEquals(1, view.getInput().deltas().size());
	}

	@Test
	void mergeTakesTheNonConflictsIntoTheMergedFile() throws Exception {
		Path merged = dir.resolve("merged");
		DeltaView view = view(new UriInfo(merged.toString()), null, file("one", "a\nX\nc\nd\ne\nC1\ng\n"),
				file("two", "a\nb\nc\nY\ne\nC2\ng\n"), file("ref", "a\nb\nc\nd\ne\nf\ng\n"));
		DeltaController c = view.controller();
		c.mergeNonConflicts();
		assertFalse(c.canMerge());
		assertEquals(1, view.getInput().deltas().size());
		assertTrue(view.getInput().deltas().get(0).conflict());
		assertEquals("a\nX\nc\nY\ne\nC2\ng\n", view.getInput().text(Role.TWO));
		// With the flag set, the step lands on delta 0, the only delta left, which is the
		// conflict.
		c.go(1, true);
		assertEquals(0, view.currentDelta());
		c.save();
		// The saved merged file holds X, Y and C1, while ONE's file on disk keeps its own text.
		assertEquals("a\nX\nc\nY\ne\nC1\ng\n", Files.readString(merged));
		assertEquals("a\nX\nc\nd\ne\nC1\ng\n", Files.readString(dir.resolve("one")));
	}

	@Test
	void swapAndSave() throws Exception {
		DeltaView view = texts("left\n", "right\n");
		IDeltaDoc doc = view.getInput();
		doc.setText(Role.ONE, "edited\n");
		// The swap moves ONE's path, edited text and dirty flag to TWO, so TWO now refers to f0.
		view.controller().swap(Role.ONE, Role.TWO);
		assertEquals(dir.resolve("f1").toString(), doc.uriInfo(Role.ONE).path());
		assertEquals("edited\n", doc.text(Role.TWO));
		assertTrue(doc.isDirty(Role.TWO) && !doc.isDirty(Role.ONE));
		view.controller().save();
		// Saving writes the edited text to f0, the file that was side ONE before the swap.
		assertEquals("edited\n", Files.readString(dir.resolve("f0")));
		assertFalse(view.controller().isDirty());
	}

	@Test
	void compareKeepsUnsavedEditsAndRereadsTheOtherSides() throws Exception {
		DeltaView view = texts("a\n", "b\n");
		IDeltaDoc doc = view.getInput();
		// ONE gets unsaved text in its pane, and f1 is rewritten on disk with the same text.
		// compareAgain must keep the edit and reread f1, so the two sides match and no deltas
		// remain.
		view.pane(Role.ONE).setText("typed\n");
		file("f1", "typed\n");
		view.controller().compareAgain();
		assertEquals("typed\n", doc.text(Role.ONE));
		assertTrue(doc.isDirty(Role.ONE) && !doc.isDirty(Role.TWO));
		assertTrue(doc.deltas().isEmpty());
	}

	@Test
	void opensFromAndSavesToAUrl() throws Exception {
		// Port 0 on loopback gives a free port. The handler records every request body and always
		// answers "remote\n".
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		StringBuilder put = new StringBuilder();
		server.createContext("/", x -> {
			put.append(new String(x.getRequestBody().readAllBytes()));
			byte[] body = "remote\n".getBytes();
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/r.txt";
			DeltaView view = texts("left\n", "right\n");
			// The request for the URL returns "remote\n", which becomes TWO's text.
			view.controller().open(Role.TWO, url);
			assertEquals("remote\n", view.getInput().text(Role.TWO));
			// Saving ONE to the URL sends its text as the request body, which the handler stores
			// in put.
			view.controller().saveAs(Role.ONE, url);
			assertEquals("left\n", put.toString());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void movesAFolderEntry() throws Exception {
		Files.createDirectories(dir.resolve("L/sub"));
		Files.createDirectories(dir.resolve("R"));
		file("L/sub/only.txt", "x");
		FolderEntry entry = new FolderEntry("sub", FolderEntry.Status.ONLY_LEFT, true);
		DeltaView view = view(null, entry, dir.resolve("L").toString(), dir.resolve("R").toString());
		// Waits for the folder comparison jobs, so entries exist before canMove is asked.
		Job.getJobManager().join(FolderCompareJobSupport.FAMILY, null);
		assertTrue(view.controller().canMove(Role.ONE, Role.TWO));
		view.controller().move(Role.ONE, Role.TWO);
		// The move runs as a sync job; after it ends, the folder comparison started again is
		// joined before the checks.
		while (SyncJobSupport.hasRunningSyncs())
			Thread.sleep(20);
		Job.getJobManager().join(FolderCompareJobSupport.FAMILY, null);
		assertEquals("x", Files.readString(dir.resolve("R/sub/only.txt")));
		assertFalse(Files.exists(dir.resolve("L/sub")));
		// After the move, the file shows up as an entry present only on the right.
		assertTrue(view.getInput().entries().contains(
				new FolderEntry("sub/only.txt", FolderEntry.Status.ONLY_RIGHT, false)));
	}
}
