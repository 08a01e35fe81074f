package com.garmedor.ui.actions;

import org.eclipse.jface.action.IAction;

/** Finds a registered action by its id. */
public interface IActionAccessor {

	/**
	 * The id is the one set through setId, as DeltaAction's constructor does.
	 */
	IAction getAction(String actionId);
}
