package com.garmedor.interfaces;

/** The application object: owns the bosses of documents, views, scripts and state. */
public interface IApp {

	/**
	 * The comparison history, which the state reads and writes through this.
	 */
	IDocBoss docBoss();

	IViewBoss viewBoss();

	IScriptBoss scriptBoss();

	IStateBoss stateBoss();

	/** The bundle's version, e.g. "1.0.0". */
	String version();
}
