package com.norvabex.dw.ui.chrome;

/**
 * Inert horizontal space between clusters.
 *
 * @param widthPx gap width in px (must be >= 0)
 */
public record AppToolbarGap(int widthPx) implements AppToolbarNode {

	public AppToolbarGap {
		if (widthPx < 0) {
			throw new IllegalArgumentException("widthPx");
		}
	}
}
