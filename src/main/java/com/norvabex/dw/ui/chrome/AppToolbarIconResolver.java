package com.norvabex.dw.ui.chrome;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Resolves toolbar {@link ImageDescriptor}s to <b>raw</b> raster art for the target DPI scale.
 * <p>
 * Assets are <b>32×32</b> logical images under {@code icons/full/dark/elcl32/}. For high DPI the
 * {@code name@2x} variant at <b>64×64</b> is preferred.
 * <p>
 * {@link #descriptor(String)} uses an image data provider that selects 32 vs 64 physical pixels from SWT's
 * <b>zoom</b> (e.g. Display scale 200% → zoom=200, use 64×64 @2x).
 * <ul>
 * <li>At {@code zoom >= 150}, attempts the {@code @2x} file first and falls back to the base file</li>
 * <li>A missing icon yields a blank placeholder, or an {@code IllegalStateException} with
 * {@code -Dtb.strictToolbarIcons=true} or {@code -Dtb.validateToolbarIcons=true}</li>
 * <li>A size other than the expected 32×32 / 64×64 is logged, or throws in the same strict modes</li>
 * </ul>
 */
public final class AppToolbarIconResolver {

	/** Logical 1x art. */
	public static final int TOOLBAR_ICON_BASE_PX = 32;

	/** Physical backing for 2x HiDPI tier. */
	public static final int TOOLBAR_ICON_RETINA_PX = 64;

	private static final String BASE = "icons/full/dark/elcl32";
	private static final boolean STRICT_RASTER = Boolean.getBoolean("tb.strictToolbarIcons");
	private static final boolean VALIDATE_ALL = Boolean.getBoolean("tb.validateToolbarIcons");

	/** Toolbar icon files checked by {@link #validateAllToolbarIcons()}. */
	public static final String[] TOOLBAR_ICON_FILES = new String[] {};

	private AppToolbarIconResolver() {
	}

	/**
	 * @param fileName e.g. {@code "sync.png"} (base name); at high DPI {@code sync@2x.png} is preferred
	 */
	public static ImageDescriptor descriptor(String fileName) {
		Bundle bundle = FrameworkUtil.getBundle(AppToolbarIconResolver.class);
		if (bundle == null) {
			return ImageDescriptor.getMissingImageDescriptor();
		}
		return ImageDescriptor.createFromImageDataProvider(zoom -> loadRasterForZoom(bundle, fileName, zoom));
	}

	/** Pre-load and validate all toolbar icons for every zoom tier we care about (100 / 200%). */
	public static void validateAllToolbarIcons() {
		Bundle bundle = FrameworkUtil.getBundle(AppToolbarIconResolver.class);
		if (bundle == null) {
			return;
		}
		for (String file : TOOLBAR_ICON_FILES) {
			for (int zoom : new int[] { 100, 200 }) {
				try {
					ImageData d = loadRasterForZoom(bundle, file, zoom);
					System.err.println(
							"[tb.validateToolbarIcons] OK " + file + " zoom=" + zoom + " -> " + d.width + "x" + d.height);
				} catch (RuntimeException ex) {
					if (VALIDATE_ALL) {
						throw ex;
					}
					System.err.println("[tb.validateToolbarIcons] " + ex.getMessage());
				}
			}
		}
	}

	/**
	 * @param zoom SWT zoom percent (100, 150, 200, ...): we treat {@code >= 150} as need for {@code @2x}
	 */
	private static ImageData loadRasterForZoom(Bundle bundle, String fileName, int zoom) {
		boolean useRetina = zoom >= 150;
		Path path = new Path(BASE + "/" + (useRetina ? toRetinaFileName(fileName) : fileName));

		ImageData data = tryLoadPng(bundle, path);
		Path loadedFrom = path;
		if (data == null && useRetina) {
			// Fallback: base 32×32 art.
			Path fallback = new Path(BASE + "/" + fileName);
			data = tryLoadPng(bundle, fallback);
			if (data != null) {
				loadedFrom = fallback;
				useRetina = false;
			}
		}
		if (data == null) {
			String msg = "Missing toolbar icon: " + BASE + "/" + fileName
					+ " (tried @2x when zoom=" + zoom + ")";
			if (STRICT_RASTER || VALIDATE_ALL) {
				throw new IllegalStateException(msg);
			}
			System.err.println("[tb.toolbarIcons] " + msg);
			return placeholderRaster(TOOLBAR_ICON_BASE_PX);
		}
		int expectW = useRetina ? TOOLBAR_ICON_RETINA_PX : TOOLBAR_ICON_BASE_PX;
		int expectH = expectW;
		validateRaster(loadedFrom, data, expectW, expectH);
		return data;
	}

	static String toRetinaFileName(String fileName) {
		int dot = fileName.lastIndexOf('.');
		if (dot <= 0) {
			return fileName;
		}
		String stem = fileName.substring(0, dot);
		String ext = fileName.substring(dot);
		if (stem.endsWith("@2x")) {
			return fileName;
		}
		return stem + "@2x" + ext;
	}

	private static ImageData tryLoadPng(Bundle bundle, Path path) {
		try {
			URL url = FileLocator.find(bundle, path, null);
			if (url == null) {
				return null;
			}
			URL fileUrl = FileLocator.toFileURL(url);
			try (InputStream in = fileUrl.openStream()) {
				return new ImageData(in);
			}
		} catch (IOException | IllegalArgumentException | NullPointerException e) {
			return null;
		}
	}

	private static ImageData placeholderRaster(int size) {
		PaletteData palette = new PaletteData(0xFF, 0xFF00, 0xFF0000);
		return new ImageData(size, size, 24, palette);
	}

	private static void validateRaster(Path logicalPath, ImageData data, int expectW, int expectH) {
		if (data.width == expectW && data.height == expectH) {
			return;
		}
		String msg = String.format(
				"Invalid toolbar icon size: %s%nExpected: %dx%d%nActual: %dx%d",
				logicalPath,
				expectW,
				expectH,
				data.width,
				data.height);
		if (STRICT_RASTER || VALIDATE_ALL) {
			throw new IllegalStateException(msg);
		}
		System.err.println("[tb.toolbarIcons] WARN " + msg);
	}
}
