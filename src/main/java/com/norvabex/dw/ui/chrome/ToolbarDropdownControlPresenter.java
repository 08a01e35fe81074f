/*
 * Adapts a DropdownMenuAction to IDropdownPresenter: show passes the anchor's display bounds to
 * the action, which opens its own dropdown control there.
 */
package com.norvabex.dw.ui.chrome;

import com.garmedor.chrome.toolbar.IDropdownPresenter;
import com.garmedor.ui.actions.DropdownMenuAction;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

/**
 * Bridge: show toolbar dropdown actions that supply an SWT control via {@link DropdownMenuAction}.
 */
public final class ToolbarDropdownControlPresenter implements IDropdownPresenter {

    private final DropdownMenuAction action;

    public ToolbarDropdownControlPresenter(DropdownMenuAction action) {
        if (action == null) {
            throw new IllegalArgumentException("action");
        }
        this.action = action;
    }

    @Override
    public void show(Control anchor, Rectangle displayAnchorBounds) {
        // A missing or disposed anchor, or missing bounds, makes show return silently instead of
        // failing.
        if (anchor == null || anchor.isDisposed() || displayAnchorBounds == null) {
            return;
        }
        action.openDropdownControlAt(displayAnchorBounds);
    }
}
