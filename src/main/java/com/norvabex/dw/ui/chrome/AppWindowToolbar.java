package com.norvabex.dw.ui.chrome;

import com.garmedor.chrome.toolbar.AppToolbarCanvas;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Toolbar strip host: creates the composite, refreshes theme colors, and optional
 * diagnostics.
 */
public final class AppWindowToolbar {

	public static final String DATA_HANDLES = "tb.AppWindowToolbar.handles";

	private static final boolean DEBUG_GEOM = Boolean.getBoolean("tb.debugToolbarGeom");

	/** Logical px between ordinary items in a cluster. */
	public static final int ITEM_GAP_PX = 1;

	/**
	 * Dead band after left content before center content.
	 */
	public static final int PRE_SPRING_GAP_PX = 16;

	/**
	 * Logical px between an item and the adjoining vertical stroke.
	 */
	public static final int DIVIDER_FLANK_GAP_PX = 6;

	/** Minimum middle-band width when the window is very narrow (logical px). */
	public static final int SPRING_MIN_PX = 8;

	public static final int STRIP_LEADING_OPTICAL_INSET_PX = 5;
	public static final int STRIP_TRAILING_OPTICAL_INSET_PX = 8;

	private AppWindowToolbar() {
	}

	/**
	 * Creates the toolbar strip; validates all toolbar icons first when
	 * {@code -Dtb.validateToolbarIcons=true}.
	 */
	public static Composite create(Composite shellChildParent, AppToolbarModel model) {
		if (model == null) {
			throw new IllegalArgumentException("model");
		}
		if (Boolean.getBoolean("tb.validateToolbarIcons")) {
			AppToolbarIconResolver.validateAllToolbarIcons();
		}
		return OwnedChromeToolbarRow.createShellChildStrip(shellChildParent, model);
	}

	/**
	 * Refresh toolbar strip colors for the current theme.
	 */
	public static void refreshThemeStripColors(Composite stripRoot) {
		OwnedChromeToolbarRow.refreshThemeStripColors(stripRoot);
	}

	/**
	 * When {@code -Dtb.debugToolbarGeom=true}: log canvas bounds (diagnosis aid only).
	 */
	public static void logToolbarGeometry(String phase, Shell shell, Composite strip) {
		if (!DEBUG_GEOM) {
			return;
		}
		Object h = strip.getData(DATA_HANDLES);
		if (h instanceof OwnedChromeToolbarRow.OwnedToolbarHandles oh) {
			AppToolbarCanvas cv = oh.canvas();
			System.err.println("[tb.debugToolbarGeom] === " + phase + " (owned canvas) ===");
			System.err.println("  canvas bounds=" + cv.getBounds() + " clientArea=" + cv.getClientArea());
		}
	}

	/** Recompute spring x-offsets after right cluster changes. */
	public static void applySpringLayout(Composite root) {
		Object h = root.getData(DATA_HANDLES);
		if (h instanceof OwnedChromeToolbarRow.OwnedToolbarHandles oh) {
			oh.canvas().performSpringLayout();
		}
	}
}
