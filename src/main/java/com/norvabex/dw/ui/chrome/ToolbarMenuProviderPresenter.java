/*
 * Adapts an IMenuProvider to IDropdownPresenter: each show builds a new pop-up Menu on the
 * anchor's shell, lets the provider fill it, and opens it just below the anchor.
 */
package com.norvabex.dw.ui.chrome;

import com.garmedor.chrome.toolbar.IDropdownPresenter;
import com.garmedor.ui.actions.IMenuProvider;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * Bridge: show toolbar dropdown actions that still populate a classic SWT {@link Menu}.
 */
public final class ToolbarMenuProviderPresenter implements IDropdownPresenter {

    private final IMenuProvider provider;

    public ToolbarMenuProviderPresenter(IMenuProvider provider) {
        if (provider == null) {
            throw new IllegalArgumentException("provider");
        }
        this.provider = provider;
    }

    @Override
    public void show(Control anchor, Rectangle displayAnchorBounds) {
        if (anchor == null || anchor.isDisposed() || displayAnchorBounds == null) {
            return;
        }
        Menu menu = new Menu(anchor.getShell(), SWT.POP_UP);
        provider.populateMenu(menu);
        // An empty menu is disposed and never shown.
        if (menu.getItemCount() == 0) {
            menu.dispose();
            return;
        }
        // Disposal is queued with asyncExec rather than done inside the Hide listener, so the menu
        // is freed after the event finishes; the check covers the menu already being disposed.
        menu.addListener(SWT.Hide, e -> anchor.getDisplay().asyncExec(() -> {
            if (!menu.isDisposed()) {
                menu.dispose();
            }
        }));
        // For example, bounds x=10, y=20, height=24 place the menu at (10, 44).
        menu.setLocation(displayAnchorBounds.x, displayAnchorBounds.y + displayAnchorBounds.height);
        menu.setVisible(true);
    }
}
