package com.garmedor.ui.actions;

/** Help > GarmeDor Online: the page of the product property dwOnlineUrl. */
public class DWOnlineAction extends OpenUrlAction {

	public DWOnlineAction() {
		super("dwOnline");
	}
}
