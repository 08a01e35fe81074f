package com.garmedor;

import java.nio.charset.Charset;
import java.nio.file.Path;

/** Something loaded from a file. */
public interface IPersistable {

	/** Loads from path (null: its own file) with charset (null: UTF-8). */
	void doLoad(Path path, Charset charset);
}
