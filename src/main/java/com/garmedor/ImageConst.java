package com.garmedor;

/** Image keys for {@link ImageCache}: file names under the bundle's icons/ folder. */
public final class ImageConst {

	private ImageConst() {
	}

	public static String OPEN_SELECTED() {
		return "open_selected.png";
	}

	public static String COMPARE_SELECTED_FOLDERS() {
		return "compare_selected_folders.png";
	}
}
