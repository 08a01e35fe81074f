package com.garmedor.ui.actions;

import com.norvabex.io.FileType;

import java.util.ResourceBundle;

import org.eclipse.ui.IWorkbenchWindow;

/** File > Compare Files ("compareFiles") and its toolbar button ("compareFilesTB"). */
public class CompareFilesAction extends CompareResourcesAction {

	public CompareFilesAction(ResourceBundle bundle, IWorkbenchWindow window, boolean isToolBarAction) {
		super(bundle, window, isToolBarAction, "compareFiles", FileType.FILE);
	}
}
