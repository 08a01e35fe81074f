/*
 * Help > About: shows an information dialog with product details. The id comes from the ABOUT
 * constant, whose factory refuses to create it, so this class is the only maker of the action.
 */
package com.garmedor.ui.actions;

import com.garmedor.AddonInfoUtil;
import com.garmedor.App;
import com.garmedor.Msg;
import com.garmedor.ui.UIMsg;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbenchWindow;

/** Help > About: product, version, edition and the trial days left. */
public class AboutAction extends Action {

	private final IWorkbenchWindow window;

	public AboutAction(IWorkbenchWindow window) {
		this.window = window;
		setId(ActionMaker.ABOUT.getId());
		// Text, tooltip and the like are read from the bundle under keys starting with "about.".
		DeltaAction.applyTexts(this, Msg.constructedKeyBundle(), "about.");
	}

	@Override
	public void run() {
		String name = Platform.getProduct().getName();
		// The four values fill the message template's arguments 0 to 3 in this order: name,
		// version, edition, remaining days.
		MessageDialog.openInformation(window.getShell(), NLS.bind(UIMsg.About_title, name), NLS.bind(UIMsg.About_text,
				new Object[] { name, App.instance().version(), AddonInfoUtil.addonInfo().edition(),
						AddonInfoUtil.remainingDays() }));
	}
}
