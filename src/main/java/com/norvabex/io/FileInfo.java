/*
 * A record holding one File, returned by IFile's file accessor.
 */
package com.norvabex.io;

import java.io.File;

public record FileInfo(File file) implements IFile {
}
