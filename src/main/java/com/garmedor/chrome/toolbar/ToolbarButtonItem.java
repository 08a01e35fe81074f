package com.garmedor.chrome.toolbar;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.eclipse.swt.graphics.Image;

/** An icon button; with a menu it also paints a caret (see the dropdown subclasses). */
public class ToolbarButtonItem extends ToolbarItem {

    final Supplier<Image> icon;
    final Supplier<String> tooltip;
    final BooleanSupplier enabled;
    final Runnable run;
    final IDropdownPresenter menu;
    final Supplier<String> caption;
    final int caretPx;

    public ToolbarButtonItem(Supplier<Image> icon, Supplier<String> tooltip, BooleanSupplier enabled, Runnable run,
            Supplier<String> caption) {
        this(icon, tooltip, enabled, run, null, caption, 0);
    }

    ToolbarButtonItem(Supplier<Image> icon, Supplier<String> tooltip, BooleanSupplier enabled, Runnable run,
            IDropdownPresenter menu, Supplier<String> caption, int caretPx) {
        this.icon = icon;
        this.tooltip = tooltip;
        this.enabled = enabled;
        this.run = run;
        this.menu = menu;
        this.caption = caption;
        this.caretPx = caretPx;
    }

    /** True when the icon part runs the action and the caret part opens the menu. */
    boolean split() {
        return run != null && menu != null;
    }

    @Override
    int widthPx() {
        return AppToolbarCanvas.BUTTON_PX + caretPx;
    }
}
