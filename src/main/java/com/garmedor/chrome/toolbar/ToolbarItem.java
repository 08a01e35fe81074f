package com.garmedor.chrome.toolbar;

/** One entry of an {@link AppToolbarCanvas} row. */
public abstract class ToolbarItem {

    /** Natural width in px (a flex spacer's minimum is the canvas's spring minimum). */
    abstract int widthPx();
}
