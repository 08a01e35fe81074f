/*
 * Keeps the run's comparison documents in a list and answers lookups over it. Every lookup goes
 * through all(), so a document without sides is hidden from get, getAll and from reuse in create.
 * create reuses the document whose side-derived name already exists, else adds a new one, and
 * stamps its last-used time either way. saveEditors asks about each dirty compare view and editor
 * of a window in turn.
 */
package com.garmedor;

import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDocBoss;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.norvabex.io.FileType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/** The comparison documents of this run (the history); StateBoss persists them. */
public class DocBoss implements IDocBoss {

	/**
	 * A copy-on-write list, so a stream over it sees a snapshot and a create or remove during a
	 * walk throws no ConcurrentModificationException.
	 */
	private final List<IDeltaDoc> docs = new CopyOnWriteArrayList<>();

	@Override
	public IDeltaDoc get(String name) {
		return all().stream().filter(doc -> doc.getName().equals(name)).findFirst().orElse(null);
	}

	@Override
	public NavigableSet<IDeltaDoc> getAll(FileType type, boolean openOnly) {
		NavigableSet<IDeltaDoc> found = new TreeSet<>();
		for (IDeltaDoc doc : all()) {
			if (doc.fileType() == type && (!openOnly || doc.getHasOpenView()))
				found.add(doc);
		}
		return found;
	}

	/** The documents that have sides (an empty compare editor's document does not count). */
	@Override
	public Collection<IDeltaDoc> all() {
		return docs.stream().filter(doc -> !doc.isEmpty()).toList();
	}

	@Override
	public IDeltaDoc create(Map<Role, UriInfo> uriInfos, UriInfo merged) {
		// An empty map of sides never reuses a document: it always gets a new one, and nameOf is
		// only reached with at least one side.
		DeltaDoc doc = uriInfos.isEmpty() ? null : (DeltaDoc) get(DeltaDoc.nameOf(uriInfos));
		if (doc == null) {
			doc = new DeltaDoc(uriInfos, merged);
			docs.add(doc);
		} else { // the same sides: the new titles and merged file apply
			uriInfos.forEach(doc::setUriInfo);
			doc.setMerged(merged);
		}
		doc.setLastUsed(System.currentTimeMillis());
		return doc;
	}

	@Override
	public void remove(IDeltaDoc doc) {
		docs.remove(doc);
	}

	@Override
	public void clear() {
		docs.clear();
	}

	@Override
	public boolean saveEditors(IWorkbenchWindow window) {
		List<IWorkbenchPart> parts = new ArrayList<>(UiUtil.getCompareViews(window));
		parts.addAll(UiUtil.getCompareEditors(window));
		for (IWorkbenchPart part : parts) {
			// Every part returned by UiUtil must implement ISaveablePart, or this cast throws
			// ClassCastException.
			ISaveablePart saveable = (ISaveablePart) part;
			if (!saveable.isDirty())
				continue;
			// Buttons are Yes, No, Cancel, so open() returns 0, 1 or 2; any other value, such as
			// closing the dialog, takes the cancel branch.
			int answer = new MessageDialog(window.getShell(), UIMsg.DocBoss_saveTitle, null,
					NLS.bind(UIMsg.DocBoss_saveMessage, part.getTitle()), MessageDialog.QUESTION, 0,
					IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL).open();
			if (answer == 0) {
				saveable.doSave(new NullProgressMonitor());
			} else if (answer == 1) { // no: dropped, so that closing the part does not ask again
				IDeltaDoc doc = part.getAdapter(DeltaView.class).getInput();
				for (Role role : Role.values())
					doc.setDirty(role, false);
			} else {
				// Cancel stops the walk at this part: the dirty parts after it are not asked
				// about, and false reports the cancel to the caller.
				return false;
			}
		}
		return true;
	}
}
