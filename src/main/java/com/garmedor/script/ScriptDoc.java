/*
 * Holds a script's path and text, loads and saves them, and runs the text with Rhino on its own
 * daemon thread. The scope exposes app, Role, print, which writes to the stream given to
 * setStreams and to the log, and compare, which builds sides from its arguments and waits while
 * the UI thread opens the comparison. Documents sort by a shared use counter, newest first.
 */
package com.garmedor.script;

import com.garmedor.App;
import com.garmedor.IPersistable;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IScriptDoc;
import com.garmedor.ui.UIMsg;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.eclipse.osgi.util.NLS;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A script file run with Rhino. Scripts see {@code app} (App.instance()), {@code Role}, {@code print(...)}
 * and {@code compare(pathA, pathB[, ancestor])}, which opens a comparison on the UI thread.
 */
public class ScriptDoc implements IScriptDoc, IPersistable {

	private static final Logger LOG = LoggerFactory.getLogger(ScriptDoc.class);
	/**
	 * Shared by all scripts, so each construction or touch gets a larger stamp than any before it.
	 */
	private static final AtomicLong USES = new AtomicLong();
	/**
	 * Static and volatile because setStreams may run on the UI thread while script threads print.
	 */
	private static volatile PrintStream out = System.out, err = System.err;

	private Path file;
	private volatile String text = "";
	private boolean hasOpenView;
	private long lastUsed = USES.incrementAndGet();

	public ScriptDoc(Path file) {
		this.file = file;
	}

	/** Where print output and errors go (the Console). */
	public static void setStreams(PrintStream output, PrintStream errors) {
		out = output;
		err = errors;
	}

	/** The file, or null for a new script not saved yet. */
	public Path file() {
		return file;
	}

	public void setFile(Path file) {
		this.file = file;
	}

	public String name() {
		return file != null ? file.getFileName().toString() : UIMsg.Script_untitled;
	}

	public String text() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public boolean getHasOpenView() {
		return hasOpenView;
	}

	public void setHasOpenView(boolean hasOpenView) {
		this.hasOpenView = hasOpenView;
	}

	/** Marks it most recently used; call only while it is out of a sorted set. */
	void touch() {
		lastUsed = USES.incrementAndGet();
	}

	@Override
	public int compareTo(IScriptDoc other) {
		// Arguments are swapped so a larger stamp sorts first: with this at 5 and other at 3 the
		// result is -1, putting this newer doc ahead.
		return Long.compare(((ScriptDoc) other).lastUsed, lastUsed);
	}

	@Override
	public void doLoad(Path path, Charset charset) {
		// Nothing to read when neither an explicit path nor a stored file is given; the text stays
		// as it is.
		if (path == null && file == null)
			return;
		try {
			// An explicit path wins over the stored file and a null charset means UTF-8; on
			// failure the old text stays and only a warning is logged.
			text = Files.readString(path != null ? path : file, charset != null ? charset : StandardCharsets.UTF_8);
		} catch (IOException ex) {
			LOG.warn("Cannot read script " + file + ": " + ex);
		}
	}

	public void save() {
		try {
			// Without a charset argument Files.writeString writes UTF-8, matching the default in
			// doLoad.
			Files.writeString(file, text);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	@Override
	public void runScript() {
		// Snapshots the text so edits made while the script runs do not change it.
		String source = text;
		Thread thread = new Thread(() -> run(source), "Script " + name());
		// Daemon, so a running script does not keep the JVM alive at exit.
		thread.setDaemon(true);
		thread.start();
	}

	private void run(String source) {
		LOG.info("Running script " + name());
		try (Context cx = Context.enter()) {
			// Level -1 makes Rhino interpret the script instead of generating Java classes for it.
			cx.setOptimizationLevel(-1);
			cx.setApplicationClassLoader(ScriptDoc.class.getClassLoader());
			ScriptableObject scope = cx.initStandardObjects();
			scope.put("app", scope, Context.javaToJS(App.instance(), scope));
			scope.put("Role", scope, new NativeJavaClass(scope, Role.class));
			scope.put("print", scope, new BaseFunction() {
				@Override
				public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
					// Joins the arguments' string forms with spaces, e.g. print('a', 1) prints "a
					// 1".
					String line = Arrays.stream(args).map(Context::toString).collect(Collectors.joining(" "));
					out.println(line);
					LOG.info("[script] " + line);
					return Context.getUndefinedValue();
				}
			});
			scope.put("compare", scope, new BaseFunction() {
				@Override
				public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
					Map<Role, UriInfo> sides = UriInfo.processCmdLineArgs(Arrays.stream(args).map(Context::toString).toList());
					try {
						// Runs on the UI thread through UiExecutor and blocks the script thread in
						// join until the view exists; failures arrive wrapped in
						// CompletionException.
						IDeltaDoc doc = CompletableFuture.supplyAsync(() -> App.instance().viewBoss().createDocView(
								sides, null, null, true, null, true, true), UiExecutor.instance()).join();
						return Context.javaToJS(doc, s);
					} catch (CompletionException ex) { // reported with the script's line
						throw Context.reportRuntimeError(ex.getCause().toString());
					}
				}
			});
			cx.evaluateString(scope, source, name(), 1, null);
		} catch (RuntimeException ex) {
			// Rhino errors produce a message with the script name, line and details; other
			// exceptions print as their toString.
			String message = ex instanceof RhinoException r
					? NLS.bind(UIMsg.Script_error, new Object[] { name(), r.lineNumber(), r.details() }) : ex.toString();
			err.println(message);
			LOG.warn("[script] " + message);
		}
	}
}
