package com.garmedor.script;

import com.garmedor.interfaces.IScriptBoss;
import com.garmedor.interfaces.IScriptDoc;
import com.garmedor.internal.script.ui.ScriptDebugUi;
import com.garmedor.ui.ScriptEditor;
import com.garmedor.ui.UiUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.NavigableSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/** Keeps the script documents that have a file (most recent first) and opens them in the script editor. */
public class ScriptBoss implements IScriptBoss {

	private static final Logger LOG = LoggerFactory.getLogger(ScriptBoss.class);

	/**
	 * Ordered by the documents' own compareTo, which is why touch takes a document out before
	 * changing it.
	 */
	private final NavigableSet<IScriptDoc> docs = new TreeSet<>();

	/** A copy: callers may open documents (which reorders them) while iterating. */
	@Override
	public synchronized NavigableSet<IScriptDoc> scriptDocs() {
		return new TreeSet<>(docs);
	}

	/** The document of a file (the known one, else a new one), marked most recently used. */
	public synchronized ScriptDoc doc(Path file) {
		Path path = file.toAbsolutePath().normalize();
		// Files are kept absolute and normalized, so equal paths written differently still find
		// the same document.
		for (IScriptDoc doc : docs) {
			if (path.equals(((ScriptDoc) doc).file()))
				return touch((ScriptDoc) doc);
		}
		return touch(new ScriptDoc(path));
	}

	/** Marks the document most recently used; keeps it once it has a file. */
	public synchronized ScriptDoc touch(ScriptDoc doc) {
		// Changing the ordering of an element while it sits in a TreeSet would hide it from
		// lookups and removal, so it is taken out first.
		docs.remove(doc);
		doc.touch();
		// Untitled scripts (no file) are never kept.
		if (doc.file() != null)
			docs.add(doc);
		return doc;
	}

	@Override
	public IScriptDoc openScript(String file, boolean activate) {
		ScriptDoc doc = file == null ? new ScriptDoc(null) : doc(Path.of(file));
		// A document already shown is not reloaded, so its editor's text is not replaced by the
		// file.
		if (file != null && !doc.getHasOpenView())
			doc.doLoad(null, null);
		viewDoc(doc, activate);
		return doc;
	}

	@Override
	public void viewDoc(IScriptDoc doc, boolean activate) {
		ScriptDebugUi.get().install();
		try {
			UiUtil.getActiveWindow().getActivePage().openEditor(new ScriptEditor.Input((ScriptDoc) doc),
					UiUtil.SCRIPT_EDITOR_ID, activate);
			((ScriptDoc) doc).setHasOpenView(true);
			touch((ScriptDoc) doc);
		} catch (PartInitException ex) {
			LOG.error("Cannot open the script editor", ex);
		}
	}

	@Override
	public void partClosed(IWorkbenchPart part) {
		// While the workbench closes the flag stays true, so the state records the script as open
		// for the next start.
		if (part instanceof ScriptEditor && !PlatformUI.getWorkbench().isClosing()) // open at exit: reopen next start
			((ScriptEditor) part).doc().setHasOpenView(false);
	}

	/** A folder of the instance area (made if missing). */
	public static Path instanceFolder(String name) {
		Path folder = new File(Platform.getInstanceLocation().getURL().getFile(), name).toPath();
		try {
			// Returns the folder whether it was made now or existed already. An IOException
			// becomes unchecked.
			return Files.createDirectories(folder);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}
}
