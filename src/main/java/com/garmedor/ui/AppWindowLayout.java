package com.garmedor.ui;

import org.eclipse.swt.graphics.Rectangle;

/** The main window's layout at the last exit; persisted by StateBoss. */
public class AppWindowLayout {

	public boolean maximized;
	public boolean minimized;
	public boolean fullScreen;
	public boolean hasEmptyCompareView;
	public boolean hasEmptyCompareEditor;
	public boolean hasEmptyScriptEditor;
	private Rectangle bounds = new Rectangle(0, 0, 0, 0);

	public Rectangle getAppWindowBounds() {
		return bounds;
	}

	public void setAppWindowBounds(Rectangle bounds) {
		this.bounds = bounds;
	}
}
