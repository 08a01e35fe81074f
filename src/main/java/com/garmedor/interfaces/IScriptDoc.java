package com.garmedor.interfaces;

/** A script file; implementations are also {@link com.garmedor.IPersistable}. */
public interface IScriptDoc extends Comparable<IScriptDoc> {

	boolean getHasOpenView();

	/** Runs the script; output and errors go to the Console. */
	void runScript();
}
