package com.garmedor.ui.actions;

/** Help > Norvabex Online: the page of the product property norvabexOnlineUrl. */
public class NorvabexOnlineAction extends OpenUrlAction {

	public NorvabexOnlineAction() {
		super("norvabexOnline");
	}
}
