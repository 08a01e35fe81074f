package com.garmedor.chrome.toolbar;

import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.MenuManager;

/** Pops up a menu that the listener fills each time it is shown. */
public final class ToolbarMenuListenerPresenter extends ToolbarActionMenuPresenter {

    public ToolbarMenuListenerPresenter(IMenuListener2 listener) {
        super(fillingManager(listener));
    }

    private static MenuManager fillingManager(IMenuListener2 listener) {
        MenuManager m = new MenuManager();
        m.setRemoveAllWhenShown(true);
        m.addMenuListener(listener);
        return m;
    }
}
