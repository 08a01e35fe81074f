package com.garmedor.ui.actions;

import com.norvabex.io.FileType;

import java.util.ResourceBundle;

import org.eclipse.ui.IWorkbenchWindow;

/** File > Compare Folders ("compareFolders") and its toolbar button ("compareFoldersTB"). */
public class CompareFoldersAction extends CompareResourcesAction {

	public CompareFoldersAction(ResourceBundle bundle, IWorkbenchWindow window, boolean isToolBarAction) {
		super(bundle, window, isToolBarAction, "compareFolders", FileType.FOLDER);
	}
}
