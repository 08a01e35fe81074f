package com.garmedor.ui;

import org.eclipse.swt.widgets.Composite;

/** A combo-like control whose selection opens a menu; only its type is used so far. */
public class MenuCombo extends Composite {

	public MenuCombo(Composite parent, int style) {
		super(parent, style);
	}
}
