/*
 * The kind of a comparison input: FILE for files, FOLDER for folders.
 */
package com.norvabex.io;

public enum FileType {
	FILE, FOLDER
}
