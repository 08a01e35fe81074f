package com.garmedor.ui.actions;

/** An action whose toolbar icon runs {@link #runToolbarPrimary()} rather than its menu run. */
public interface ToolbarPopupDropdownAction {

	void runToolbarPrimary();
}
