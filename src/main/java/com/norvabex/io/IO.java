package com.norvabex.io;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;

public final class IO {

	private IO() {
	}

	/** The default file system (loaded on first call). */
	public static FileSystem fileSystem() {
		return FileSystems.getDefault();
	}
}
