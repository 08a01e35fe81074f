package com.garmedor.interfaces;

import com.garmedor.Delta;
import com.garmedor.FolderEntry;
import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.norvabex.io.FileType;

import java.util.List;

/**
 * A comparison document: its sides (one {@link UriInfo} and one text per role), its deltas (text) or
 * entries (folder). Ordered by last use, most recent first.
 */
public interface IDeltaDoc extends Comparable<IDeltaDoc> {

	String getId();

	/** The name a user can pass as argument to reopen it. */
	String getName();

	String displayName();

	FileType fileType();

	/** The side of a role, or null. */
	UriInfo uriInfo(Role role);

	void setUriInfo(Role role, UriInfo uriInfo);

	/** The file a merge is written to, or null. */
	UriInfo merged();

	boolean isThreeWay();

	boolean getHasOpenView();

	void setHasOpenView(boolean hasOpenView);

	/** No sides yet. */
	boolean isEmpty();

	/** A compare runs. */
	boolean isWorking();

	/** Text of a side ("" when none). */
	String text(Role role);

	/** Sets the text of a side (an edit); marks it dirty. Does not recompute. */
	void setText(Role role, String text);

	boolean isDirty(Role role);

	void setDirty(Role role, boolean dirty);

	/** (Re)reads every side from its file or URL; what could not be read goes to {@link #error()}. */
	void load();

	/** Recomputes the deltas (text: at once; folder: as a Job) and then tells the listeners. */
	void compare();

	/** Stops a running compare. */
	void cancel();

	/** What could not be read, or null. */
	String error();

	List<Delta> deltas();

	List<FolderEntry> entries();

	/** Called on the thread that changed the document (deltas recomputed, sides changed). */
	void addChangeListener(Runnable listener);

	void removeChangeListener(Runnable listener);

	long lastUsed();

	void setLastUsed(long millis);
}
