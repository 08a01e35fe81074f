package com.garmedor.chrome.toolbar;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.eclipse.swt.graphics.Image;

/** Icon with a small caret; any click shows {@code menu}. */
public final class ToolbarDropdownButtonItem extends ToolbarButtonItem {

    public ToolbarDropdownButtonItem(Supplier<Image> icon, Supplier<String> tooltip, BooleanSupplier enabled,
            IDropdownPresenter menu, Supplier<String> caption) {
        super(icon, tooltip, enabled, null, menu, caption, 10);
    }
}
