package com.garmedor.ui.actions;

import org.eclipse.swt.widgets.Menu;

/** Fills a drop-down menu. */
public interface IMenuProvider {

	void populateMenu(Menu menu);
}
