package com.norvabex.io;

import java.nio.file.Path;

public final class FileUtil {

	private FileUtil() {
	}

	/** The path made absolute against pwd (the current directory when pwd is null or empty); a URL as it is. */
	public static String resolvePath(String path, String pwd) {
		if (path.contains("://"))
			return path;
		Path base = Path.of(pwd == null || pwd.isEmpty() ? "" : pwd);
		return base.resolve(path).toAbsolutePath().normalize().toString();
	}
}
