package com.garmedor.ui.actions;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchWindow;

/** A toolbar action with a drop-down menu that {@link #populateMenu(Menu)} fills. */
public abstract class DropdownMenuAction extends DeltaAction implements IMenuProvider {

	protected DropdownMenuAction(IWorkbenchWindow window, String id, ResourceBundle bundle, String keyPrefix) {
		super(window, id, bundle, keyPrefix, IAction.AS_PUSH_BUTTON);
	}

	/** Pops the drop-down menu up below the given display bounds. */
	public void openDropdownControlAt(Rectangle displayBounds) {
		Menu menu = new Menu(window.getShell());
		menu.addListener(org.eclipse.swt.SWT.Hide, e -> menu.getDisplay().asyncExec(menu::dispose));
		populateMenu(menu);
		menu.setLocation(displayBounds.x, displayBounds.y + displayBounds.height);
		menu.setVisible(true);
	}

	/** Adds a push item that runs the given code. */
	protected static MenuItem addItem(Menu menu, String text, Runnable run) {
		MenuItem item = new MenuItem(menu, org.eclipse.swt.SWT.PUSH);
		item.setText(text);
		item.addListener(org.eclipse.swt.SWT.Selection, e -> run.run());
		return item;
	}
}
