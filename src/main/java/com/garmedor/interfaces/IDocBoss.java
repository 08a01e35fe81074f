package com.garmedor.interfaces;

import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.norvabex.io.FileType;

import java.util.Collection;
import java.util.Map;
import java.util.NavigableSet;

import org.eclipse.ui.IWorkbenchWindow;

/** Keeps the comparison documents (the history). */
public interface IDocBoss {

	/** A remembered document by its name, or null. */
	IDeltaDoc get(String name);

	/** The documents of a type, most recently used first; only those with an open view when openOnly. */
	NavigableSet<IDeltaDoc> getAll(FileType type, boolean openOnly);

	/**
	 * Every remembered document. The state writes them after the ones shown in compare views, one
	 * entry per name.
	 */
	Collection<IDeltaDoc> all();

	/** A new document with these sides (or the remembered one of the same name), not yet loaded. */
	IDeltaDoc create(Map<Role, UriInfo> uriInfos, UriInfo merged);

	void remove(IDeltaDoc doc);

	/**
	 * Forgets every document in the history.
	 */
	void clear();

	/** Offers to save the unsaved sides of the window's comparisons; false when the user cancels. */
	boolean saveEditors(IWorkbenchWindow window);
}
