/*
 * A contract for a control that takes dropped files: a per-file filter, the control itself, the
 * drop handler and its listener.
 */
package com.norvabex.ui.dnd;

import com.norvabex.io.FileInfo;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.widgets.Control;

/** Where files may be dropped. */
public interface IFileDropTarget {

	boolean accepts(FileInfo fileInfo);

	Control control();

	void dropped(DropTargetEvent event);

	DropTargetListener dropTargetListener();
}
