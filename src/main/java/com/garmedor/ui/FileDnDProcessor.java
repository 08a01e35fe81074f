/*
 * Wires a control to receive files dragged from outside the program. The constructor registers an
 * SWT drop target for file transfers on the target's control and attaches the shared listener. On
 * drop, the listener hands the raw event back to the target. The target can then call
 * getDroppedFiles to turn the event's paths into files, keeping those it accepts. It can pass
 * those files to uriInfosFromFiles to get comparison sides.
 */
package com.garmedor.ui;

import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.norvabex.io.FileInfo;
import com.norvabex.io.IFile;
import com.norvabex.ui.dnd.IFileDropTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.FileTransfer;

/** Receives files dropped on the target's control and hands them to the target. */
public class FileDnDProcessor {

	private final IFileDropTarget target;
	/**
	 * Field initializers run before the constructor body, so this listener already exists when the
	 * constructor adds it to the drop target. It reads target only when an event arrives, after
	 * the constructor has set it.
	 */
	private final DropTargetListener listener = new DropTargetAdapter() {
		@Override
		public void dragEnter(DropTargetEvent event) {
			// Every drag is reported as a copy, so the drag source never treats the drop as a move
			// and leaves its files in place.
			event.detail = DND.DROP_COPY;
		}

		@Override
		public void dragOperationChanged(DropTargetEvent event) {
			event.detail = DND.DROP_COPY;
		}

		@Override
		public void drop(DropTargetEvent event) {
			target.dropped(event);
		}
	};

	public FileDnDProcessor(IFileDropTarget target) {
		this.target = target;
		// All operations are allowed here so that any drag is accepted; the listener then narrows
		// each one to a copy.
		DropTarget dropTarget = new DropTarget(target.control(), DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK | DND.DROP_DEFAULT);
		dropTarget.setTransfer(FileTransfer.getInstance());
		dropTarget.addDropListener(listener);
	}

	/** The dropped files the target accepts. */
	public List<IFile> getDroppedFiles(DropTargetEvent event) {
		List<IFile> files = new ArrayList<>();
		// FileTransfer delivers an array of paths. Any other data, or none, gives an empty list.
		// Paths the target rejects are skipped, so two dropped paths with one rejected give a list
		// of one.
		if (event.data instanceof String[] paths) {
			for (String path : paths) {
				FileInfo file = new FileInfo(new File(path));
				if (target.accepts(file))
					files.add(file);
			}
		}
		return files;
	}

	/** The files in the roles the command line gives them: ONE, TWO, then REF. */
	public static Map<Role, UriInfo> uriInfosFromFiles(List<IFile> files) {
		// Each path is made absolute before being passed on, so a relative path is resolved
		// against the process's working directory.
		return UriInfo.processCmdLineArgs(files.stream().map(f -> f.file().getAbsolutePath()).toList());
	}

	public DropTargetListener dropTargetListener() {
		return listener;
	}
}
