package com.garmedor;

/** One entry of a folder comparison: its path relative to both folders and its status. */
public record FolderEntry(String path, Status status, boolean folder) {

	public enum Status {
		SAME, CHANGED, ONLY_LEFT, ONLY_RIGHT
	}
}
