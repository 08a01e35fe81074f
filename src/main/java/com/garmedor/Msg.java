package com.garmedor;

import java.util.ResourceBundle;

/** The constructed-key bundle of the actions (keys {@code <Prefix>.label}, {@code <Prefix>.tooltip}). */
public final class Msg {

	private static final ResourceBundle CONSTRUCTED = ResourceBundle.getBundle("com.garmedor.ConstructedMsg");

	private Msg() {
	}

	public static ResourceBundle constructedKeyBundle() {
		return CONSTRUCTED;
	}
}
