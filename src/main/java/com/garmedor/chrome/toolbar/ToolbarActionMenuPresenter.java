package com.garmedor.chrome.toolbar;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/** Pops up a menu of fixed actions (radio/check state shown); choosing one runs it. */
public class ToolbarActionMenuPresenter implements IDropdownPresenter {

    private final MenuManager manager;

    public ToolbarActionMenuPresenter(IAction[] actions) {
        this(new MenuManager());
        for (IAction a : actions) {
            manager.add(a);
        }
    }

    ToolbarActionMenuPresenter(MenuManager manager) {
        this.manager = manager;
    }

    @Override
    public void show(Control anchor, Rectangle displayAnchorBounds) {
        /* createContextMenu makes the menu once and reuses it; the manager refreshes its items on show. */
        Menu menu = manager.createContextMenu(anchor);
        menu.setLocation(displayAnchorBounds.x, displayAnchorBounds.y + displayAnchorBounds.height);
        menu.setVisible(true);
    }
}
