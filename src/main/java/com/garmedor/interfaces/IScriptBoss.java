package com.garmedor.interfaces;

import java.util.NavigableSet;

import org.eclipse.ui.IWorkbenchPart;

/** Keeps script documents and opens them in the script editor. */
public interface IScriptBoss {

	/** Most recently used first. */
	NavigableSet<IScriptDoc> scriptDocs();

	void viewDoc(IScriptDoc doc, boolean activate);

	/** Opens the script file (null: a new empty script) in the script editor. */
	IScriptDoc openScript(String file, boolean activate);

	void partClosed(IWorkbenchPart part);
}
