package com.garmedor.interfaces;

import com.garmedor.ui.AppWindowLayout;

import org.eclipse.ui.IWorkbenchWindow;

/** The persisted state in the instance area: window layout, document history, scripts, quarantine. */
public interface IStateBoss {

	AppWindowLayout appWindowLayout();

	void saveState();

	/** Loads the state for the window, then runs onLoaded on the UI thread. */
	void loadState(IWorkbenchWindow window, Runnable onLoaded);

	void loadState(IWorkbenchWindow window);
}
