package com.garmedor.ui.actions;

import com.garmedor.Msg;
import com.garmedor.ui.DeltaView;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchWindow;

/** Window > 2-way / 3-way vertical: two or three panes for the active comparison (checked = its layout). */
public class LayoutAction extends DeltaAction {

	private final boolean threeWay;

	public LayoutAction(IWorkbenchWindow window, boolean threeWay) {
		super(window, id(threeWay), Msg.constructedKeyBundle(), id(threeWay) + ".", IAction.AS_RADIO_BUTTON);
		this.threeWay = threeWay;
	}

	private static String id(boolean threeWay) {
		return (threeWay ? ActionMaker.COMPARE_3_WAY_VERTICAL : ActionMaker.COMPARE_2_WAY_VERTICAL).getId();
	}

	@Override
	protected boolean canRun(DeltaView view) {
		return SelectLayoutAction.canSwitch(view);
	}

	@Override
	public void update() {
		super.update();
		setChecked(view() != null && view().isThreePane() == threeWay);
	}

	/** A radio action also runs when it loses the check: acts only when chosen. */
	@Override
	public void run() {
		if (isChecked() && view() != null)
			view().setThreePane(threeWay);
	}
}
