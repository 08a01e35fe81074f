/*
 * Keeps the application's state in one properties file. On first use, ensureLoaded reads the
 * window layout, restore quarantine, open scripts and comparison history into memory, handing
 * scripts and documents to the app's bosses. saveState writes it all back from the live workbench.
 * loadState applies the saved bounds to a window and hooks shutdown so that File > Quit also
 * saves. The format marker written with every save lets is(Pre) recognise states written before
 * it.
 */
package com.garmedor;

import com.garmedor.interfaces.IApp;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IScriptDoc;
import com.garmedor.interfaces.IStateBoss;
import com.garmedor.script.Role;
import com.garmedor.script.ScriptBoss;
import com.garmedor.script.ScriptDoc;
import com.garmedor.ui.AppWindowLayout;
import com.garmedor.ui.CompareView;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.ScriptEditor;
import com.garmedor.ui.UiUtil;
import com.norvabex.io.FileType;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * The persisted state, one properties file in the instance area: window layout, document history, restore
 * quarantine, open scripts. Read once, on first use.
 */
public class StateBoss implements IStateBoss {

	/**
	 * Uses garmedor.state in the instance area and the running App.
	 */
	public static final StateBoss INSTANCE = new StateBoss(null, App::instance);

	private static final Logger LOG = LoggerFactory.getLogger(StateBoss.class);
	/**
	 * Written as the format property of every save; is(Pre) compares stored values against marker
	 * names as strings.
	 */
	private static final String FORMAT = "1993";

	/**
	 * True until endStartupRestore has run once.
	 */
	private static boolean startupRestore = true;

	private final Path file;
	private final Supplier<IApp> app;
	private final AppWindowLayout layout = new AppWindowLayout();
	private final RestoreQuarantine quarantine = new RestoreQuarantine();
	/** The format marker of the file read; "" when it has none, null when there was no file. */
	private String format;
	/**
	 * The bounds read from the file, applied by loadState; null when there was no file.
	 */
	private Rectangle startBounds;
	/**
	 * Set before reading, so a failed read is not retried and the in-memory defaults stand.
	 */
	private boolean loaded;
	/**
	 * True while the window's Close event is being handled, so that preShutdown skips its own
	 * save.
	 */
	private boolean shellClosing;
	/**
	 * Keeps a second workbench listener from being added when loadState runs for several windows.
	 */
	private boolean listening;

	/** file null: garmedor.state in the instance area. */
	StateBoss(Path file, Supplier<IApp> app) {
		this.file = file;
		this.app = app;
	}

	/** V_1993: the state file predates 1.9.93 (no format marker 1993); false on a first start, so the Welcome editor shows. */
	public static boolean is(Pre pre) {
		INSTANCE.ensureLoaded();
		// String comparison: V_1993 gives "1993". A file without a marker ("") sorts before it and
		// so counts as older, a "1993" file does not, and no file (null) gives false.
		return INSTANCE.format != null && INSTANCE.format.compareTo(pre.name().substring(2)) < 0;
	}

	/** The startup restore is over: its outcome (quarantines, open documents) is saved at once. */
	public static void endStartupRestore() {
		if (startupRestore) {
			// Cleared before saving, so the save happens only once.
			startupRestore = false;
			INSTANCE.saveState();
		}
	}

	public RestoreQuarantine restoreQuarantine() {
		ensureLoaded();
		return quarantine;
	}

	@Override
	public AppWindowLayout appWindowLayout() {
		ensureLoaded();
		return layout;
	}

	@Override
	public void loadState(IWorkbenchWindow window, Runnable onLoaded) {
		loadState(window);
		// syncExec runs onLoaded on the display thread and returns only after it has run.
		window.getShell().getDisplay().syncExec(onLoaded);
	}

	@Override
	public void loadState(IWorkbenchWindow window) {
		ensureLoaded();
		Shell shell = window.getShell();
		// Bounds apply only to a normal window; a file without bounds gives 0,0,0,0, which is
		// empty and skipped.
		if (startBounds != null && !startBounds.isEmpty() && !shell.getMaximized() && !shell.getMinimized()
				&& !shell.getFullScreen())
			shell.setBounds(startBounds);
		if (layout.fullScreen && !shell.getFullScreen())
			shell.setFullScreen(true); // the advisor asks before the shell shows: GTK drops that
		// closing the shell saves (preWindowShellClose) and then hides the views: no second save at shutdown
		shell.getDisplay().addFilter(SWT.Close, e -> shellClosing |= e.widget == shell);
		// The display filter sees Close before the shell's listeners and sets the flag. SWT runs
		// the shell's listeners in registration order, so this one clears the flag after those
		// added earlier have handled the close, and a close that does not end the workbench leaves
		// later quits saving.
		shell.addListener(SWT.Close, e -> shellClosing = false);
		if (!listening) {
			listening = true;
			PlatformUI.getWorkbench().addWorkbenchListener(new IWorkbenchListener() {
				@Override
				public boolean preShutdown(IWorkbench workbench, boolean forced) {
					if (!shellClosing)
						saveState(); // File > Quit, with the views still open
					// This listener never vetoes the shutdown.
					return true;
				}

				@Override
				public void postShutdown(IWorkbench workbench) {
				}
			});
		}
	}

	@Override
	public synchronized void saveState() {
		// Loading first keeps the quarantine and history of a file not yet read from being
		// overwritten by an empty state.
		ensureLoaded();
		Path f = file();
		if (f == null)
			return;
		// Refreshes the layout flags from the live window; without one, the loaded values are
		// written back unchanged.
		readWindow();
		Properties p = new Properties();
		p.setProperty("format", FORMAT);
		Rectangle b = layout.getAppWindowBounds();
		// Stored as "x,y,width,height", the form ensureLoaded splits.
		p.setProperty("bounds", b.x + "," + b.y + "," + b.width + "," + b.height);
		p.setProperty("maximized", String.valueOf(layout.maximized));
		p.setProperty("minimized", String.valueOf(layout.minimized));
		p.setProperty("fullScreen", String.valueOf(layout.fullScreen));
		p.setProperty("hasEmptyCompareView", String.valueOf(layout.hasEmptyCompareView));
		p.setProperty("hasEmptyCompareEditor", String.valueOf(layout.hasEmptyCompareEditor));
		p.setProperty("hasEmptyScriptEditor", String.valueOf(layout.hasEmptyScriptEditor));
		writeHistory(p, true);
		quarantine.versions.forEach((id, version) -> p.setProperty("quarantine." + id, version));
		int i = 0;
		IWorkbenchWindow window = UiUtil.getActiveWindow();
		Set<Object> shown = new HashSet<>(); // as for comparisons: open at exit only when an editor shows it
		if (window != null)
			UiUtil.getScriptEditors(window).forEach(editor -> shown.add(((ScriptEditor) editor).doc()));
		for (IScriptDoc doc : app.get().scriptBoss().scriptDocs().descendingSet()) { // oldest first
			// With a window, only scripts shown in one of its editors are saved as open. The index
			// grows only on a write, so script.N stays contiguous, and ensureLoaded stops at the
			// first gap.
			if (doc.getHasOpenView() && (window == null || shown.contains(doc)))
				p.setProperty("script." + i++, ((ScriptDoc) doc).file().toString());
		}
		try {
			write(p, f);
		} catch (IOException ex) {
			// A failed save is only logged; callers carry on.
			LOG.error("Could not save the state to " + f, ex);
		}
	}

	/** Writes the document history to a file, in the format of the state. */
	public void exportHistory(Path path) throws IOException {
		Properties p = new Properties();
		p.setProperty("format", FORMAT);
		// Without views, the open flags come from the documents alone; importHistory ignores them.
		writeHistory(p, false);
		write(p, path);
	}

	/** Adds the documents of an exported history (or a state file) to the history. */
	public void importHistory(Path path) throws IOException {
		// Imported documents are created through the document boss like restored ones, then saved
		// with the state at once.
		readHistory(read(path), false);
		saveState();
	}

	private synchronized void ensureLoaded() {
		if (loaded)
			return;
		loaded = true;
		Path f = file();
		// No location or no file leaves the defaults and keeps format null.
		if (f == null || !Files.exists(f))
			return; // first start
		try {
			Properties p = read(f);
			// "" marks a file without a format marker, which is(Pre) treats as older.
			format = p.getProperty("format", "");
			String[] b = p.getProperty("bounds", "0,0,0,0").split(",");
			// A malformed bounds value throws NumberFormatException, which is caught below and
			// leaves the rest of the state unread.
			startBounds = new Rectangle(Integer.parseInt(b[0]), Integer.parseInt(b[1]), Integer.parseInt(b[2]),
					Integer.parseInt(b[3]));
			layout.setAppWindowBounds(startBounds);
			layout.maximized = Boolean.parseBoolean(p.getProperty("maximized"));
			layout.minimized = Boolean.parseBoolean(p.getProperty("minimized"));
			layout.fullScreen = Boolean.parseBoolean(p.getProperty("fullScreen"));
			layout.hasEmptyCompareView = Boolean.parseBoolean(p.getProperty("hasEmptyCompareView"));
			layout.hasEmptyCompareEditor = Boolean.parseBoolean(p.getProperty("hasEmptyCompareEditor"));
			layout.hasEmptyScriptEditor = Boolean.parseBoolean(p.getProperty("hasEmptyScriptEditor"));
			for (String key : p.stringPropertyNames()) {
				// Reads the quarantine.<id> = version keys written by saveState.
				if (key.startsWith("quarantine."))
					quarantine.versions.put(key.substring("quarantine.".length()), p.getProperty(key));
			}
			for (int i = 0; p.containsKey("script." + i); i++) { // loaded now: "open" tells ScriptBoss the text is there
				ScriptDoc script = ((ScriptBoss) app.get().scriptBoss()).doc(Paths.get(p.getProperty("script." + i)));
				script.doLoad(null, null);
				script.setHasOpenView(true);
			}
			// The history comes after the scripts, so a failure above keeps it from loading.
			readHistory(p, true);
		} catch (IOException | RuntimeException ex) {
			LOG.error("Could not read the state " + f, ex);
		}
	}

	private Path file() {
		// An explicit file takes precedence over the instance area.
		if (file != null)
			return file;
		Location location = Platform.getInstanceLocation();
		// Null when there is no instance location or it has no URL.
		return location != null && location.getURL() != null ? new File(location.getURL().getFile(), "garmedor.state").toPath()
				: null;
	}

	/** Takes the window's state and whether it shows empty comparisons or scripts from the active window. */
	private void readWindow() {
		// Nothing is updated when the workbench is not running, there is no active window, or its
		// shell is disposed.
		IWorkbenchWindow window = PlatformUI.isWorkbenchRunning() ? UiUtil.getActiveWindow() : null;
		Shell shell = window != null ? window.getShell() : null;
		if (shell == null || shell.isDisposed())
			return;
		layout.maximized = shell.getMaximized();
		layout.minimized = shell.getMinimized();
		layout.fullScreen = shell.getFullScreen();
		layout.hasEmptyCompareView = hasEmpty(UiUtil.getCompareViews(window));
		layout.hasEmptyCompareEditor = hasEmpty(UiUtil.getCompareEditors(window));
		long withFile = app.get().scriptBoss().scriptDocs().stream().filter(IScriptDoc::getHasOpenView).count();
		// Example: three script editors but two scripts with an open view means one editor shows a
		// new, unsaved script.
		layout.hasEmptyScriptEditor = UiUtil.getScriptEditors(window).size() > withFile; // a new script
	}

	private static boolean hasEmpty(List<? extends IWorkbenchPart> parts) {
		for (IWorkbenchPart part : parts) {
			DeltaView view = part.getAdapter(DeltaView.class);
			// A view with no input, or an input without sides, counts as empty.
			if (view != null && (view.getInput() == null || view.getInput().isEmpty()))
				return true;
		}
		return false;
	}

	/** doc.N.type, doc.N.ONE (path), doc.N.ONE.title, ..., doc.N.merged, doc.N.open (shown in a view), doc.N.lastUsed. */
	private void writeHistory(Properties p, boolean withViews) {
		IWorkbenchWindow window = withViews ? UiUtil.getActiveWindow() : null;
		Map<String, IDeltaDoc> docs = new LinkedHashMap<>();
		Set<IDeltaDoc> shown = new HashSet<>();
		if (window != null) {
			for (IViewPart view : UiUtil.getCompareViews(window))
				shown.add(((CompareView) view).deltaDoc());
		}
		// Documents shown in compare views come first, then the rest of the document boss; keying
		// by name keeps one entry per name.
		shown.stream().filter(doc -> !doc.isEmpty()).forEach(doc -> docs.put(doc.getName(), doc));
		app.get().docBoss().all().forEach(doc -> docs.putIfAbsent(doc.getName(), doc));
		int i = 0;
		for (IDeltaDoc doc : docs.values()) {
			// The index runs contiguously from 0, because readHistory stops at the first missing
			// doc.N.type.
			String key = "doc." + i++ + ".";
			p.setProperty(key + "type", doc.fileType().name());
			for (Role role : Role.values()) {
				UriInfo info = doc.uriInfo(role);
				if (info != null)
					p.setProperty(key + role, info.path());
				if (info != null && info.title() != null)
					p.setProperty(key + role + ".title", info.title());
			}
			if (doc.merged() != null)
				p.setProperty(key + "merged", doc.merged().path());
			// With a window, a document is saved as open only when one of its compare views shows
			// it.
			p.setProperty(key + "open", String.valueOf(doc.getHasOpenView() && (window == null || shown.contains(doc))));
			p.setProperty(key + "lastUsed", String.valueOf(doc.lastUsed()));
		}
	}

	private void readHistory(Properties p, boolean withOpen) {
		for (int i = 0; p.containsKey("doc." + i + ".type"); i++) {
			String key = "doc." + i + ".";
			// An unknown type makes valueOf throw, which ensureLoaded catches and logs.
			FileType type = FileType.valueOf(p.getProperty(key + "type"));
			Map<Role, UriInfo> sides = new EnumMap<>(Role.class);
			for (Role role : Role.values()) {
				if (p.containsKey(key + role)) {
					UriInfo info = new UriInfo(p.getProperty(key + role), type);
					info.setTitle(p.getProperty(key + role + ".title"));
					sides.put(role, info);
				}
			}
			String merged = p.getProperty(key + "merged");
			// The merged output is always a file.
			IDeltaDoc doc = app.get().docBoss().create(sides, merged != null ? new UriInfo(merged, FileType.FILE) : null);
			// A missing lastUsed counts as 0, the oldest possible.
			doc.setLastUsed(Long.parseLong(p.getProperty(key + "lastUsed", "0")));
			// Imports leave the open flag unset, so an import opens no views.
			if (withOpen)
				doc.setHasOpenView(Boolean.parseBoolean(p.getProperty(key + "open")));
		}
	}

	private static Properties read(Path path) throws IOException {
		Properties p = new Properties();
		// A Reader here, and a Writer in write, keep the file in UTF-8 rather than the ISO-8859-1
		// of the stream-based Properties methods.
		try (Reader reader = Files.newBufferedReader(path)) {
			p.load(reader);
		}
		return p;
	}

	private static void write(Properties p, Path path) throws IOException {
		// Parent folders are created first so that a first save into a new instance area succeeds.
		if (path.getParent() != null)
			Files.createDirectories(path.getParent());
		try (Writer writer = Files.newBufferedWriter(path)) {
			p.store(writer, "GarmeDor state");
		}
	}
}
