package com.norvabex.dw.ui.chrome;

import com.garmedor.chrome.toolbar.IDropdownPresenter;

import java.util.function.BooleanSupplier;

import org.eclipse.jface.action.IAction;

/**
 * Segmented-button toolbar item: {@code [ icon | caret ]} pair.
 *
 * @param primary icon-segment action (must not be null)
 * @param menu dropdown presenter shown from the caret zone (must not be null)
 * @param visibleWhen optional predicate; null = always visible
 */
public record AppToolbarSegmentedDropdown(IAction primary, IDropdownPresenter menu, BooleanSupplier visibleWhen)
		implements AppToolbarNode {

	public AppToolbarSegmentedDropdown {
		if (primary == null || menu == null) {
			throw new IllegalArgumentException();
		}
	}

	public boolean visible() {
		return visibleWhen == null || visibleWhen.getAsBoolean();
	}
}
