package com.garmedor.chrome.toolbar;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

/** Shows a toolbar item's dropdown below the given display bounds. */
public interface IDropdownPresenter {

    void show(Control anchor, Rectangle displayAnchorBounds);
}
