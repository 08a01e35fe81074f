package com.norvabex.io;

import java.io.File;

/** A file or folder, e.g. one dropped on the window. */
public interface IFile {

	File file();
}
