/*
 * Handles the Window > Welcome command by opening the Welcome editor on the shared input. Because
 * the input is a single instance, the workbench brings an already open Welcome editor to the front
 * instead of opening another.
 */
package com.garmedor.ui;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

/** Window > Welcome: opens (or activates) the Welcome editor. */
public class ShowWelcomeHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {
			// The checked lookup throws an ExecutionException when there is no active window, so
			// the open is skipped then.
			HandlerUtil.getActiveWorkbenchWindowChecked(event).getActivePage()
					.openEditor(WelcomeEditorInput.INSTANCE, WelcomeEditor.ID);
		} catch (PartInitException e) {
			// An editor that fails to open is reported as a failure of the command.
			throw new ExecutionException(e.getMessage(), e);
		}
		return null;
	}
}
