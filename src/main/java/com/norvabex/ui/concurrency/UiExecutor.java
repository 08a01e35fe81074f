/*
 * A singleton Executor that queues each task on the UI thread. It uses the workbench display while
 * the workbench runs and SWT's default display otherwise.
 */
package com.norvabex.ui.concurrency;

import java.util.concurrent.Executor;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/** Runs tasks asynchronously on the UI thread. */
public final class UiExecutor implements Executor {

	private static final UiExecutor INSTANCE = new UiExecutor();

	private UiExecutor() {
	}

	public static UiExecutor instance() {
		return INSTANCE;
	}

	@Override
	public void execute(Runnable task) {
		asyncExec(PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : Display.getDefault(), task);
	}

	public void asyncExec(Display display, Runnable task) {
		// A task for a disposed display is dropped silently instead of throwing.
		if (!display.isDisposed())
			display.asyncExec(task);
	}
}
