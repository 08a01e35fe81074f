/*
 * Holds the program's one application object, built when the class loads, and hands out its
 * managers: the document, view and script managers are created with it and live as long as it
 * does, while the state manager is StateBoss's shared INSTANCE. version() reads the OSGi bundle
 * that loaded App.
 */
package com.garmedor;

import com.garmedor.interfaces.IApp;
import com.garmedor.interfaces.IDocBoss;
import com.garmedor.interfaces.IScriptBoss;
import com.garmedor.interfaces.IStateBoss;
import com.garmedor.interfaces.IViewBoss;
import com.garmedor.script.ScriptBoss;
import com.garmedor.ui.ViewBoss;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/** The application object, one per program. */
public final class App implements IApp {

	/** Dispose the display at exit even though shutdown may then report exceptions. */
	public static boolean ALLOW_SHUTDOWN_EXCEPTIONS = false;

	private static final App INSTANCE = new App();

	private final IDocBoss docBoss = new DocBoss();
	private final IViewBoss viewBoss = new ViewBoss();
	private final IScriptBoss scriptBoss = new ScriptBoss();

	private App() {
	}

	public static App instance() {
		return INSTANCE;
	}

	@Override
	public IDocBoss docBoss() {
		return docBoss;
	}

	@Override
	public IViewBoss viewBoss() {
		return viewBoss;
	}

	@Override
	public IScriptBoss scriptBoss() {
		return scriptBoss;
	}

	@Override
	public IStateBoss stateBoss() {
		return StateBoss.INSTANCE;
	}

	@Override
	public String version() {
		Bundle bundle = FrameworkUtil.getBundle(App.class);
		// getBundle gives null when App was not loaded by an OSGi bundle, as in a plain unit test;
		// the version then reads 0.0.0.
		return bundle != null ? bundle.getVersion().toString() : "0.0.0";
	}
}
