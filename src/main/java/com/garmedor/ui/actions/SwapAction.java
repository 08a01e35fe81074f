/*
 * Stands for two swap variants made by ActionMaker. The button runs the first variant and is
 * enabled when it is, the drop-down offers both, and update and dispose reach both variants before
 * the action's own.
 */
package com.garmedor.ui.actions;

import com.garmedor.ui.DeltaView;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchWindow;

/** Swaps the left and right sides; the toolbar drop-down lists the swap variants (swapMenu0/1). */
public class SwapAction extends DropdownMenuAction {

	private final IAction[] variants;

	public SwapAction(ResourceBundle bundle, IWorkbenchWindow window, boolean isToolBarAction) {
		super(window, isToolBarAction ? "swapTB" : "swap", bundle, isToolBarAction ? "swapTB." : "swap.");
		variants = new IAction[] { ActionMaker.SWAP_MENU_0.create(window), ActionMaker.SWAP_MENU_1.create(window) };
	}

	@Override
	protected boolean canRun(DeltaView view) {
		// Enablement is the first variant's, whatever the view.
		return variants[0].isEnabled();
	}

	@Override
	public void update() {
		for (IAction variant : variants)
			((DeltaAction) variant).update();
		super.update();
	}

	@Override
	public void run() {
		variants[0].run();
	}

	@Override
	public void dispose() {
		for (IAction variant : variants)
			((DeltaAction) variant).dispose();
		super.dispose();
	}

	@Override
	public void populateMenu(Menu menu) {
		for (IAction variant : variants)
			addItem(menu, variant.getText(), variant::run).setEnabled(variant.isEnabled());
	}
}
