/*
 * Resets every preference key in the global store to its default once the user confirms, then
 * saves the store through PrefsPage.
 */
package com.garmedor.ui.actions;

import com.garmedor.Msg;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.ui.PrefsPage;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;

/** Edit > Default Preferences: restores every preference to its default after asking. */
public class OpenDefaultPrefsAction extends Action {

	public OpenDefaultPrefsAction() {
		setId("openDefaultPrefs");
		DeltaAction.applyTexts(this, Msg.constructedKeyBundle(), "openDefaultPrefs.");
	}

	@Override
	public void run() {
		if (MessageDialog.openConfirm(UiUtil.getActiveWindowShell(), UIMsg.Prefs_defaultsTitle, UIMsg.Prefs_defaults))
			restoreDefaults();
	}

	/**
	 * Package-private and static, so code in this package can reset without the dialog; the single
	 * save after the loop persists all the resets at once.
	 */
	static void restoreDefaults() {
		IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
		for (PrefKey key : PrefKey.values())
			prefs.setToDefault(key.toString());
		PrefsPage.save(prefs);
	}
}
