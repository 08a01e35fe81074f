package com.norvabex.dw.ui.chrome;

/** Vertical divider line. Shared immutable instance. */
public record AppToolbarDivider() implements AppToolbarNode {

	private static final AppToolbarDivider INSTANCE = new AppToolbarDivider();

	public static AppToolbarDivider shared() {
		return INSTANCE;
	}
}
