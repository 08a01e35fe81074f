package com.norvabex.dw.ui.chrome;

import java.util.function.BooleanSupplier;

import org.eclipse.jface.action.IAction;

/**
 * Single leaf action with optional conditional visibility.
 *
 * @param action IAction (must not be null)
 * @param visibleWhen optional predicate; null = always visible
 */
public record AppToolbarActionItem(IAction action, BooleanSupplier visibleWhen) implements AppToolbarNode {

	public AppToolbarActionItem {
		if (action == null) {
			throw new IllegalArgumentException("action");
		}
	}

	/** Visible when {@code visibleWhen} is null or returns true. */
	public boolean visible() {
		return visibleWhen == null || visibleWhen.getAsBoolean();
	}
}
