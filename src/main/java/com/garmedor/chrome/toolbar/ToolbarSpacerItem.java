package com.garmedor.chrome.toolbar;

/** Empty space: a fixed gap, or a flex spring that takes the free width. */
public final class ToolbarSpacerItem extends ToolbarItem {

    private final int px;

    private ToolbarSpacerItem(int px) {
        this.px = px;
    }

    public static ToolbarItem flex() {
        return new ToolbarSpacerItem(-1);
    }

    public static ToolbarItem gap(int px) {
        return new ToolbarSpacerItem(px);
    }

    boolean isFlex() {
        return px < 0;
    }

    @Override
    int widthPx() {
        return Math.max(0, px);
    }
}
