/*
 * Static wrappers that pass through to Class.getPackageName and Class.getSimpleName.
 */
package com.norvabex;

public final class ClassUtil {

	private ClassUtil() {
	}

	public static String getPackageName(Class<?> clazz) {
		return clazz.getPackageName();
	}

	public static String getSimpleName(Class<?> clazz) {
		return clazz.getSimpleName();
	}
}
