package com.garmedor.chrome.toolbar;

/** A one-pixel vertical stroke between clusters. */
public final class ToolbarDividerItem extends ToolbarItem {

    @Override
    int widthPx() {
        return 1;
    }
}
