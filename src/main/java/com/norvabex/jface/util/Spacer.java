package com.norvabex.jface.util;

import org.eclipse.jface.action.Separator;

/** A separator between tool bar groups. */
public class Spacer extends Separator {

	public Spacer(boolean visible) {
		setVisible(visible);
	}
}
