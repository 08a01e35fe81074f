package com.norvabex.dw.ui.chrome;

import com.garmedor.chrome.toolbar.IDropdownPresenter;

import java.util.function.BooleanSupplier;

import org.eclipse.jface.action.IAction;

/**
 * Unified icon-dropdown toolbar item: a single button carrying both a primary action and a dropdown menu.
 *
 * @param action primary action (must not be null)
 * @param menu dropdown presenter (must not be null)
 * @param visibleWhen optional predicate; null = always visible
 */
public record AppToolbarUnifiedDropdown(IAction action, IDropdownPresenter menu, BooleanSupplier visibleWhen)
		implements AppToolbarNode {

	public AppToolbarUnifiedDropdown {
		if (action == null || menu == null) {
			throw new IllegalArgumentException();
		}
	}

	public boolean visible() {
		return visibleWhen == null || visibleWhen.getAsBoolean();
	}
}
