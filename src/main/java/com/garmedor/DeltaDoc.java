/*
 * Holds one comparison of two or three sides keyed by Role. load reads the file sides into texts,
 * or checks that folder sides exist. compare then turns the texts into line deltas on the calling
 * thread, or the folders into entries on a background Job, and each finished compare runs the
 * change listeners. Edits go through setText, which marks the side dirty until save writes it or
 * load rereads it. Results and error are volatile because the folder job writes them from its
 * worker thread while other threads read them.
 */
package com.garmedor;

import com.garmedor.Delta.Range;
import com.garmedor.FolderEntry.Status;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;
import com.garmedor.structure.jobs.FolderCompareJobSupport;
import com.garmedor.ui.UIMsg;
import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Chunk;
import com.norvabex.io.FileType;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

/** A comparison: its sides, their texts and the deltas (text) or entries (folder) between them. */
public class DeltaDoc implements IDeltaDoc {

	private static final Logger LOG = LoggerFactory.getLogger(DeltaDoc.class);
	/**
	 * Side order for names and display names: a two-way name is "ONE <-> TWO", and REF, when
	 * present, comes last.
	 */
	private static final Role[] ORDER = { Role.ONE, Role.TWO, Role.REF };

	/**
	 * A two-way comparison has no REF key here, which is exactly what isThreeWay tests.
	 */
	private final Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
	/**
	 * A side without an entry here (a folder, or a side that failed to load) reads as "".
	 */
	private final Map<Role, String> texts = new EnumMap<>(Role.class);
	private final Set<Role> dirty = EnumSet.noneOf(Role.class);
	/**
	 * Copy-on-write so that computed can run the listeners from the job thread while others add or
	 * remove them.
	 */
	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
	private UriInfo merged;
	private volatile String error;
	private volatile List<Delta> deltas = List.of();
	private volatile List<FolderEntry> entries = List.of();
	/**
	 * The scheduled folder job, cleared by that job when it ends; non-null means isWorking.
	 */
	private volatile Job job;
	private boolean hasOpenView;
	private long lastUsed = System.currentTimeMillis();

	public DeltaDoc(Map<Role, UriInfo> uriInfos, UriInfo merged) {
		this.uriInfos.putAll(uriInfos);
		this.merged = merged;
	}

	/** The name of the document with these sides: their paths joined, "ONE <-> TWO[ <-> REF]". */
	public static String nameOf(Map<Role, UriInfo> uriInfos) {
		return join(uriInfos, UriInfo::path);
	}

	/**
	 * Roles without a side are skipped, so a map with only ONE gives just that part and no
	 * separator.
	 */
	private static String join(Map<Role, UriInfo> uriInfos, Function<UriInfo, String> part) {
		StringJoiner joiner = new StringJoiner(" <-> ");
		for (Role role : ORDER) {
			if (uriInfos.get(role) != null)
				joiner.add(part.apply(uriInfos.get(role)));
		}
		return joiner.toString();
	}

	@Override
	public String getId() {
		// The id is the name, so two documents with the same side paths share an id.
		return getName();
	}

	@Override
	public String getName() {
		return nameOf(uriInfos);
	}

	/** The side titles (or file names) joined, "left <-> right". */
	@Override
	public String displayName() {
		return join(uriInfos, UriInfo::displayTitle);
	}

	@Override
	public FileType fileType() {
		// An EnumMap iterates in Role declaration order, so this is the type of the first side in
		// that order; a document with no sides counts as FILE.
		return uriInfos.values().stream().findFirst().map(UriInfo::type).orElse(FileType.FILE);
	}

	@Override
	public UriInfo uriInfo(Role role) {
		return uriInfos.get(role);
	}

	@Override
	public void setUriInfo(Role role, UriInfo uriInfo) {
		// Passing null removes the side, so setting REF to null turns a three-way document into a
		// two-way one.
		if (uriInfo == null)
			uriInfos.remove(role);
		else
			uriInfos.put(role, uriInfo);
	}

	@Override
	public UriInfo merged() {
		return merged;
	}

	public void setMerged(UriInfo merged) {
		this.merged = merged;
	}

	@Override
	public boolean isThreeWay() {
		return uriInfos.containsKey(Role.REF);
	}

	@Override
	public boolean getHasOpenView() {
		return hasOpenView;
	}

	@Override
	public void setHasOpenView(boolean hasOpenView) {
		this.hasOpenView = hasOpenView;
	}

	@Override
	public boolean isEmpty() {
		return uriInfos.isEmpty();
	}

	@Override
	public boolean isWorking() {
		return job != null;
	}

	@Override
	public String text(Role role) {
		return texts.getOrDefault(role, "");
	}

	@Override
	public void setText(Role role, String text) {
		// Any text set from outside counts as an edit for save.
		texts.put(role, text);
		dirty.add(role);
	}

	@Override
	public boolean isDirty(Role role) {
		return dirty.contains(role);
	}

	@Override
	public void setDirty(Role role, boolean isDirty) {
		if (isDirty)
			dirty.add(role);
		else
			dirty.remove(role);
	}

	@Override
	public void load() {
		// Every side is tried, but only the first failing side's message is kept.
		String failure = null;
		for (Map.Entry<Role, UriInfo> side : uriInfos.entrySet()) {
			String path = side.getValue().path();
			try {
				// Folder sides keep no text; they are only checked to be directories, and a
				// missing one is reported like a missing file.
				if (side.getValue().type() == FileType.FILE)
					texts.put(side.getKey(), read(path));
				else if (!Files.isDirectory(Path.of(path)))
					throw new NoSuchFileException(path);
			} catch (IOException | RuntimeException ex) {
				// A side that fails drops its old text, so no stale copy is compared after a
				// reload.
				texts.remove(side.getKey());
				boolean missing = ex instanceof NoSuchFileException || ex instanceof FileNotFoundException;
				if (failure == null)
					failure = NLS.bind(UIMsg.DeltaDoc_cannotRead, path, missing ? UIMsg.DeltaDoc_notFound : ex.getMessage());
			}
		}
		// Rereading discards all edits, and a successful load clears the error of an earlier one.
		dirty.clear();
		error = failure;
		if (failure != null)
			LOG.warn(failure);
	}

	private static String read(String path) throws IOException {
		// A path containing "://" is opened as a URL and anything else as a local file; both are
		// decoded as UTF-8.
		try (InputStream in = path.contains("://") ? URI.create(path).toURL().openStream()
				: Files.newInputStream(Path.of(path))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Writes the dirty sides to their files; a three-way merge result (the left side) goes to the merged file. */
	public void save() throws IOException {
		for (Role role : Role.values()) {
			// In a three-way comparison with a merged file, ONE holds the merge result and is
			// written there instead of over the left input.
			UriInfo target = role == Role.ONE && merged != null && isThreeWay() ? merged : uriInfos.get(role);
			if (dirty.contains(role) && target != null) {
				// A write failure propagates and ends the loop, leaving that side and any later
				// dirty sides still dirty.
				Files.writeString(Path.of(target.path()), text(role), StandardCharsets.UTF_8);
				dirty.remove(role);
			}
		}
	}

	@Override
	public void compare() {
		// Cancels a folder job still running so that its late result cannot follow this compare's.
		cancel();
		// After a failed load both result lists are emptied, so no stale differences appear next
		// to the error.
		if (error != null) {
			deltas = List.of();
			entries = List.of();
			computed();
		} else if (fileType() == FileType.FILE) {
			// Text compares run synchronously on the caller's thread.
			deltas = isThreeWay() ? merge3(lines(Role.REF), lines(Role.ONE), lines(Role.TWO))
					: diff(lines(Role.ONE), lines(Role.TWO));
			computed();
		} else {
			// The side paths are taken now, so changing a side while the job runs does not affect
			// this run.
			Path left = side(Role.ONE), right = side(Role.TWO);
			Job folderJob = new Job(NLS.bind(UIMsg.DeltaDoc_folderJob, displayName())) {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						List<FolderEntry> result = compareFolders(left, right, monitor);
						// When canceled, the previous entries stay, but the finally block still
						// clears job and notifies the listeners.
						if (result == null)
							return org.eclipse.core.runtime.Status.CANCEL_STATUS;
						entries = result;
					} catch (IOException | RuntimeException ex) {
						error = NLS.bind(UIMsg.DeltaDoc_cannotRead, DeltaDoc.this.getName(), ex.getMessage());
						LOG.warn(error, ex);
					} finally {
						// A later compare may have installed its own job meanwhile; only the job
						// that is still current clears the field.
						if (job == this)
							job = null;
						computed();
					}
					return org.eclipse.core.runtime.Status.OK_STATUS;
				}

				@Override
				public boolean belongsTo(Object family) {
					// Lets callers find, cancel or wait for all folder comparisons through this
					// job family.
					return family == FolderCompareJobSupport.FAMILY;
				}
			};
			job = folderJob;
			folderJob.schedule();
		}
	}

	private Path side(Role role) {
		return uriInfos.get(role) == null ? null : Path.of(uriInfos.get(role).path());
	}

	private void computed() {
		// Runs the listeners on the current thread, which for folders is the job's worker thread.
		LOG.info("Compared " + getName() + ": " + (fileType() == FileType.FILE ? deltas.size() + " deltas"
				: entries.size() + " entries"));
		listeners.forEach(Runnable::run);
	}

	private List<String> lines(Role role) {
		// String.lines splits on \n, \r and \r\n and gives no empty last line for a trailing
		// terminator, so "a\nb\n" has two lines.
		return text(role).lines().toList();
	}

	private static Range range(Chunk<String> chunk) {
		// A chunk at position 4 with 2 lines covers [4, 6); an insertion point has size 0, for
		// example [4, 4).
		return new Range(chunk.getPosition(), chunk.getPosition() + chunk.size());
	}

	/** The deltas of two texts. */
	static List<Delta> diff(List<String> one, List<String> two) {
		List<Delta> result = new ArrayList<>();
		for (AbstractDelta<String> d : DiffUtils.diff(one, two).getDeltas())
			result.add(new Delta(null, range(d.getSource()), range(d.getTarget()), false));
		return result;
	}

	/**
	 * The deltas of two texts against their ancestor: the changes of both sides in ancestor order; changes that
	 * overlap or touch form one delta, a conflict when both sides changed it differently; none where both end alike.
	 */
	static List<Delta> merge3(List<String> ref, List<String> one, List<String> two) {
		// In diff(ref, side), one is the ancestor range and two is the side range, so growth is
		// the lines added minus the lines removed by that change.
		List<int[]> changes = new ArrayList<>(); // side (1 or 2), ancestor start, ancestor end, growth
		for (int side = 1; side <= 2; side++) {
			for (Delta d : diff(ref, side == 1 ? one : two))
				changes.add(new int[] { side, d.one().start(), d.one().end(), d.two().size() - d.one().size() });
		}
		// List.sort is stable, so at equal ancestor starts the changes of side 1 stay before those
		// of side 2.
		changes.sort(Comparator.comparingInt(c -> c[1]));
		List<Delta> result = new ArrayList<>();
		// offset[s] is how far side s's lines have shifted from the ancestor's through the groups
		// already passed; index 0 is unused.
		int[] offset = new int[3];
		for (int i = 0; i < changes.size();) {
			int start = changes.get(i)[1], end = changes.get(i)[2];
			int[] growth = new int[3];
			boolean[] changed = new boolean[3];
			// A change starting at or before the group's end joins the group and may extend it; a
			// change that only touches it (start == end) joins too.
			for (; i < changes.size() && changes.get(i)[1] <= end; i++) {
				int[] c = changes.get(i);
				end = Math.max(end, c[2]);
				growth[c[0]] += c[3];
				changed[c[0]] = true;
			}
			// Example: ref [a,b,c], one [a,X,c], two [a,b,c,d]. Side 1 changes ancestor [1,2) with
			// growth 0, and side 2 inserts at [3,3) with growth 1. First group: start 1, end 2, r1
			// = r2 = [1,2); X differs from b, so it is a delta without conflict. Second group: r1
			// = [3,3) and r2 = [3,4), which is a delta for the added d.
			Range r1 = new Range(start + offset[1], end + offset[1] + growth[1]);
			Range r2 = new Range(start + offset[2], end + offset[2] + growth[2]);
			// Where both sides end with the same lines, for example the same edit made on both, no
			// delta is reported.
			if (!one.subList(r1.start(), r1.end()).equals(two.subList(r2.start(), r2.end())))
				result.add(new Delta(new Range(start, end), r1, r2, changed[1] && changed[2]));
			// Growth enters the offsets only after this group's ranges are built.
			offset[1] += growth[1];
			offset[2] += growth[2];
		}
		return result;
	}

	/** The entries of both folders (recursively) by status, compared by content; null when canceled. */
	static List<FolderEntry> compareFolders(Path left, Path right, IProgressMonitor monitor) throws IOException {
		// A null side walks as empty, so everything in the other folder comes out one-sided.
		Map<String, Path> lefts = walk(left), rights = walk(right);
		Set<String> paths = new TreeSet<>(lefts.keySet());
		paths.addAll(rights.keySet());
		Map<String, Status> statuses = new TreeMap<>();
		Set<String> changedFolders = new HashSet<>();
		for (String path : paths) {
			// Cancellation is checked once per path, and a canceled run returns null.
			if (monitor.isCanceled())
				return null;
			Path a = lefts.get(path), b = rights.get(path);
			// A file on one side and a folder on the other is CHANGED. Two folders count as SAME
			// for now. Two files are SAME only when Files.mismatch finds no differing byte.
			Status status = a == null ? Status.ONLY_RIGHT : b == null ? Status.ONLY_LEFT
					: Files.isDirectory(a) != Files.isDirectory(b) ? Status.CHANGED
					: Files.isDirectory(a) || Files.mismatch(a, b) == -1 ? Status.SAME : Status.CHANGED;
			statuses.put(path, status);
			// Each path that is not SAME marks all of its ancestor folders: "a/b/c.txt" adds "a/b"
			// and then "a".
			for (int slash = path.lastIndexOf('/'); status != Status.SAME && slash > 0; slash = path.lastIndexOf('/', slash - 1))
				changedFolders.add(path.substring(0, slash));
		}
		List<FolderEntry> result = new ArrayList<>();
		statuses.forEach((path, status) -> {
			boolean folder = Files.isDirectory(lefts.containsKey(path) ? lefts.get(path) : rights.get(path));
			// A folder present on both sides but holding a difference anywhere below it is shown
			// as CHANGED.
			result.add(new FolderEntry(path, folder && status == Status.SAME && changedFolders.contains(path) ? Status.CHANGED : status, folder));
		});
		return result;
	}

	private static Map<String, Path> walk(Path root) throws IOException {
		Map<String, Path> found = new TreeMap<>();
		if (root != null) {
			try (Stream<Path> paths = Files.walk(root)) {
				// The root itself is left out, and keys use '/' so that Windows paths match the
				// slash splitting used for ancestors.
				paths.filter(p -> !p.equals(root))
						.forEach(p -> found.put(root.relativize(p).toString().replace('\\', '/'), p));
			}
		}
		return found;
	}

	@Override
	public void cancel() {
		// Read once into a local, since the job may clear the field concurrently.
		Job running = job;
		if (running != null)
			running.cancel();
	}

	@Override
	public String error() {
		return error;
	}

	@Override
	public List<Delta> deltas() {
		return deltas;
	}

	@Override
	public List<FolderEntry> entries() {
		return entries;
	}

	@Override
	public void addChangeListener(Runnable listener) {
		listeners.add(listener);
	}

	@Override
	public void removeChangeListener(Runnable listener) {
		listeners.remove(listener);
	}

	@Override
	public long lastUsed() {
		return lastUsed;
	}

	@Override
	public void setLastUsed(long millis) {
		lastUsed = millis;
	}

	/** Most recently used first. */
	@Override
	public int compareTo(IDeltaDoc other) {
		// Swapped arguments put the larger lastUsed first; equal times fall back to name order.
		int byUse = Long.compare(other.lastUsed(), lastUsed);
		return byUse != 0 ? byUse : getName().compareTo(other.getName());
	}
}
