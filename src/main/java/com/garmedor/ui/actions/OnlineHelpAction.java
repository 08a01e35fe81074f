package com.garmedor.ui.actions;

/** Help > Online Help: the page of the product property onlineHelpUrl. */
public class OnlineHelpAction extends OpenUrlAction {

	public OnlineHelpAction() {
		super("onlineHelp");
	}
}
