package com.garmedor.ui;

import com.garmedor.Delta;
import com.garmedor.Delta.Range;
import com.garmedor.FolderEntry;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;
import com.garmedor.structure.jobs.SyncJobSupport;
import com.garmedor.ui.actions.DeltaAction;
import com.norvabex.io.FileType;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IActionBars;

/** The operations the actions run on one comparison. */
public class DeltaController {

	private final DeltaView view;

	public DeltaController(DeltaView view) {
		this.view = view;
	}

	/** Shows the counts of the comparison in the status line. */
	public void updateComparisonSummary() {
		IActionBars bars = view.actionBars();
		if (bars != null && view.getInput() != null)
			bars.getStatusLineManager().setMessage(summary(view.getInput()));
	}

	/** "N deltas, M conflicts" or, for folders, the entries by status; what could not be read first. */
	public static String summary(IDeltaDoc doc) {
		if (doc.error() != null)
			return doc.error();
		if (doc.fileType() == FileType.FOLDER) {
			int[] counts = new int[FolderEntry.Status.values().length];
			for (FolderEntry entry : doc.entries())
				counts[entry.status().ordinal()]++;
			return NLS.bind(UIMsg.Summary_folders, new Object[] { counts[0], counts[1], counts[2], counts[3] });
		}
		int conflicts = (int) doc.deltas().stream().filter(Delta::conflict).count();
		return NLS.bind(UIMsg.Summary_text, doc.deltas().size(), conflicts);
	}

	private IDeltaDoc doc() {
		return view.getInput();
	}

	private boolean isText() {
		return doc().fileType() == FileType.FILE;
	}

	public boolean isWorking() {
		return doc().isWorking();
	}

	/** The index of the next (step 1) or previous (step -1) delta, or conflict, from the current one; -1 none. */
	private int find(int step, boolean conflict) {
		List<Delta> deltas = doc().deltas();
		for (int i = view.currentDelta() + step; i >= 0 && i < deltas.size(); i += step) {
			if (!conflict || deltas.get(i).conflict())
				return i;
		}
		return -1;
	}

	public boolean canGo(int step, boolean conflict) {
		return find(step, conflict) >= 0;
	}

	/** Moves the current delta (or conflict) forward (step 1) or back (step -1) and reveals it. */
	public void go(int step, boolean conflict) {
		view.setCurrentDelta(find(step, conflict));
	}

	private Delta current() {
		int i = view.currentDelta();
		return i >= 0 && i < doc().deltas().size() ? doc().deltas().get(i) : null;
	}

	/** Text: the current delta has both sides; folders: the selected entry exists on the side it comes from. */
	public boolean canCopy(Role from, Role to) {
		if (doc().isWorking() || doc().uriInfo(from) == null || doc().uriInfo(to) == null)
			return false;
		if (!isText()) {
			FolderEntry entry = view.selectedEntry();
			return entry != null && entry.status() != FolderEntry.Status.SAME && Files.exists(entryPath(from, entry));
		}
		Delta delta = current();
		return delta != null && delta.range(from) != null && delta.range(to) != null;
	}

	public boolean canMove(Role from, Role to) {
		return !isText() && canCopy(from, to);
	}

	/** Text: replaces the current delta's lines of side to by those of side from; folders: copies the entry. */
	public void copy(Role from, Role to) {
		if (!isText()) {
			sync(from, to, false);
			return;
		}
		Delta delta = current();
		doc().setText(to, replace(doc().text(to), delta.range(to), lines(doc().text(from)).subList(
				delta.range(from).start(), delta.range(from).end())));
		doc().compare();
	}

	/** Moves the selected folder entry (copy, then delete the source). */
	public void move(Role from, Role to) {
		sync(from, to, true);
	}

	private Path entryPath(Role role, FolderEntry entry) {
		return Path.of(doc().uriInfo(role).path(), entry.path());
	}

	private void sync(Role from, Role to, boolean move) {
		IDeltaDoc doc = doc();
		FolderEntry entry = view.selectedEntry();
		Path src = entryPath(from, entry);
		Path dst = entryPath(to, entry);
		SyncJobSupport.schedule(entry.path(), monitor -> {
			try {
				try (Stream<Path> paths = Files.walk(src)) {
					for (Path path : (Iterable<Path>) paths::iterator) {
						if (monitor.isCanceled())
							throw new OperationCanceledException();
						Path target = dst.resolve(src.relativize(path).toString());
						if (Files.isDirectory(path)) {
							Files.createDirectories(target);
						} else {
							Files.createDirectories(target.getParent());
							Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
						}
					}
				}
				if (move) {
					try (Stream<Path> paths = Files.walk(src)) {
						for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
							Files.delete(path);
					}
				}
			} catch (IOException ex) {
				throw new CoreException(Status.error(ex.toString(), ex));
			} finally {
				doc.compare();
			}
		});
	}

	/** A text's lines, each with its line end (the last one may have none). */
	static List<String> lines(String text) {
		return text.isEmpty() ? List.of() : Arrays.asList(text.split("(?<=\\n)"));
	}

	/** The text with the lines of range replaced by the given lines. */
	static String replace(String text, Range range, List<String> with) {
		List<String> lines = new ArrayList<>(lines(text));
		lines.subList(range.start(), range.end()).clear();
		lines.addAll(range.start(), with);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < lines.size(); i++) {
			out.append(lines.get(i));
			if (i < lines.size() - 1 && !lines.get(i).endsWith("\n"))
				out.append('\n');
		}
		return out.toString();
	}

	public boolean canMerge() {
		return !doc().isWorking() && !toMerge().isEmpty();
	}

	/** The non-conflicting deltas of a three-way comparison. */
	private List<Delta> toMerge() {
		return doc().isThreeWay() ? doc().deltas().stream().filter(d -> !d.conflict()).toList() : List.of();
	}

	/**
	 * Takes every non-conflicting change of a three-way comparison: the side that differs from REF there is copied
	 * to the other, so ONE (a -merged= file is saved from it) and TWO differ only in the conflicts.
	 */
	public void mergeNonConflicts() {
		List<String> ref = doc().text(Role.REF).lines().toList(), bare = doc().text(Role.ONE).lines().toList();
		List<String> one = lines(doc().text(Role.ONE)), two = lines(doc().text(Role.TWO));
		String textOne = doc().text(Role.ONE), textTwo = doc().text(Role.TWO);
		List<Delta> deltas = toMerge();
		for (int i = deltas.size() - 1; i >= 0; i--) {
			Delta d = deltas.get(i);
			if (slice(bare, d.one()).equals(slice(ref, d.ref())))
				textOne = replace(textOne, d.one(), slice(two, d.two()));
			else
				textTwo = replace(textTwo, d.two(), slice(one, d.one()));
		}
		doc().setText(Role.ONE, textOne);
		if (!textTwo.equals(doc().text(Role.TWO)))
			doc().setText(Role.TWO, textTwo);
		doc().compare();
	}

	private static List<String> slice(List<String> lines, Range range) {
		return lines.subList(range.start(), range.end());
	}

	public boolean canSwap(Role a, Role b) {
		return !doc().isWorking() && doc().uriInfo(a) != null && doc().uriInfo(b) != null;
	}

	/** Exchanges two sides (file, text, unsaved state) and recomputes. */
	public void swap(Role a, Role b) {
		IDeltaDoc doc = doc();
		UriInfo info = doc.uriInfo(a);
		String text = doc.text(a);
		boolean dirty = doc.isDirty(a);
		doc.setUriInfo(a, doc.uriInfo(b));
		doc.setText(a, doc.text(b));
		doc.setDirty(a, doc.isDirty(b));
		doc.setUriInfo(b, info);
		doc.setText(b, text);
		doc.setDirty(b, dirty);
		doc.compare();
	}

	/** Recomputes the comparison: sides with unsaved edits keep them, the others are read again from their files. */
	public void compareAgain() {
		reload(null);
		DeltaAction.updateAll();
	}

	public void stop() {
		doc().cancel();
	}

	/** Loads a file, folder or URL into a side; the other sides keep their edits. */
	public void open(Role role, String pathOrUrl) {
		doc().setUriInfo(role, new UriInfo(pathOrUrl));
		reload(role);
	}

	/** Reads the sides again from their files, but for the unsaved edits of the sides other than role; recomputes. */
	private void reload(Role role) {
		IDeltaDoc doc = doc();
		Map<Role, String> edits = new EnumMap<>(Role.class);
		for (Role r : Role.values()) {
			if (r != role && doc.isDirty(r))
				edits.put(r, doc.text(r));
		}
		doc.load();
		edits.forEach(doc::setText);
		doc.compare();
	}

	public boolean isDirty() {
		return view.isDirty();
	}

	/** Writes every edited side to its file (a side from a URL back to it); see DeltaDoc.save for -merged=. */
	public void save() throws IOException {
		for (Role role : Role.values()) {
			String path = doc().uriInfo(role) != null ? doc().uriInfo(role).path() : "";
			if (doc().isDirty(role) && path.contains("://") && (role != Role.ONE || doc().merged() == null))
				write(role, path);
		}
		view.save();
	}

	/** Writes a side to a new file or URL (HTTP PUT), which becomes that side. */
	public void saveAs(Role role, String pathOrUrl) throws IOException {
		write(role, pathOrUrl);
		doc().setUriInfo(role, new UriInfo(pathOrUrl));
		doc().compare();
	}

	private void write(Role role, String target) throws IOException {
		byte[] bytes = doc().text(role).getBytes(StandardCharsets.UTF_8);
		if (target.matches("(?i)https?://.*")) {
			HttpURLConnection http = (HttpURLConnection) new URL(target).openConnection();
			http.setRequestMethod("PUT");
			http.setDoOutput(true);
			try (OutputStream out = http.getOutputStream()) {
				out.write(bytes);
			}
			if (http.getResponseCode() >= 300)
				throw new IOException(target + ": HTTP " + http.getResponseCode());
		} else {
			Files.write(Path.of(target), bytes);
		}
		doc().setDirty(role, false);
	}
}
