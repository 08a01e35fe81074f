package com.garmedor.ui;

/** The input of the Welcome editor (one page, never saved). */
public final class WelcomeEditorInput implements PlainEditorInput {

	public static final WelcomeEditorInput INSTANCE = new WelcomeEditorInput();

	private WelcomeEditorInput() {
	}

	@Override
	public String getName() {
		return UIMsg.WelcomeEditor_title;
	}

	@Override
	public String getToolTipText() {
		return ""; // the window title is then the product name alone
	}
}
