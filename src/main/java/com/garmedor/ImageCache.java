package com.garmedor;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;

public final class ImageCache {

	/** Missing art: a transparent 16x16 placeholder. */
	private static final ImageDescriptor BLANK = ImageDescriptor.createFromImageDataProvider(zoom -> {
		int size = 16 * zoom / 100;
		ImageData data = new ImageData(size, size, 32, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		data.alphaData = new byte[size * size];
		return data;
	});

	private ImageCache() {
	}

	/** The image icons/key of the bundle, or a blank placeholder where the art is missing. */
	public static ImageDescriptor getImageDescriptor(String key) {
		URL url = ImageCache.class.getResource("/icons/" + key);
		return url == null ? BLANK : ImageDescriptor.createFromURL(url);
	}
}
