package com.garmedor.ui.actions;

/** Help > Purchase: the page of the product property purchaseUrl. */
public class PurchaseAction extends OpenUrlAction {

	public PurchaseAction() {
		super("purchase");
	}
}
