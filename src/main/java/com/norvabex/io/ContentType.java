/*
 * A content type enum whose only constant is TEXT.
 */
package com.norvabex.io;

public enum ContentType {
	TEXT
}
