package com.garmedor;

import com.garmedor.script.Role;
import com.norvabex.io.FileType;

import java.io.File;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** One side of a comparison: a resolved path (or URL), its file type and an optional title. */
public class UriInfo {

	private final String path;
	private final FileType type;
	private String title;

	public UriInfo(String path) {
		this(path, new File(path).isDirectory() ? FileType.FOLDER : FileType.FILE);
	}

	public UriInfo(String path, FileType type) {
		this.path = path;
		this.type = type;
	}

	/**
	 * Maps the resource arguments to roles: the first two to ONE and TWO, a third to REF (the common
	 * ancestor). Options (starting with '-') are skipped.
	 */
	public static Map<Role, UriInfo> processCmdLineArgs(List<String> args) {
		Role[] order = { Role.ONE, Role.TWO, Role.REF };
		Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
		for (String arg : args) {
			if (!arg.startsWith("-") && uriInfos.size() < order.length)
				uriInfos.put(order[uriInfos.size()], new UriInfo(arg));
		}
		return uriInfos;
	}

	public String path() {
		return path;
	}

	public FileType type() {
		return type;
	}

	public String title() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** The title, else the file name. */
	public String displayTitle() {
		return title != null ? title : new File(path).getName();
	}

	@Override
	public String toString() {
		return type + " " + path + (title != null ? " [" + title + "]" : "");
	}
}
