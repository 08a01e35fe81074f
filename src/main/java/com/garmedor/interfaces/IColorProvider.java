package com.garmedor.interfaces;

import org.eclipse.swt.graphics.Color;

/** Colours of the current theme. */
public interface IColorProvider {

	/**
	 * The colours a theme supplies, looked up through getColor.
	 */
	enum ColorId {
		ChromeToolbarStrip, DefaultForeground
	}

	Color getColor(ColorId id);
}
