package com.norvabex.dw.ui.chrome;

/**
 * One logical element in the window toolbar strip. Leaf = icon entry; divider =
 * visible vertical stroke; gap = inert space between clusters; dropdowns = action plus menu.
 */
public sealed interface AppToolbarNode permits AppToolbarActionItem, AppToolbarDivider, AppToolbarGap,
		AppToolbarSegmentedDropdown, AppToolbarUnifiedDropdown {
}
