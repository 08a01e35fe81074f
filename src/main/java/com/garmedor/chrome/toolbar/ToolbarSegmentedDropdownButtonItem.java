package com.garmedor.chrome.toolbar;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.eclipse.swt.graphics.Image;

/** {@code [ icon | caret ]}: the icon runs {@code primary}, the caret shows {@code menu}. */
public final class ToolbarSegmentedDropdownButtonItem extends ToolbarButtonItem {

    public ToolbarSegmentedDropdownButtonItem(Supplier<Image> icon, Supplier<String> tooltip, BooleanSupplier enabled,
            Runnable primary, IDropdownPresenter menu, Supplier<String> caption) {
        super(icon, tooltip, enabled, primary, menu, caption, 14);
    }
}
