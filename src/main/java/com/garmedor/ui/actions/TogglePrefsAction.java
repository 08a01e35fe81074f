/*
 * A toolbar dropdown whose button and run both open the preferences dialog. Its menu is filled on
 * each showing with one check box per entry of PrefsPage.switches(). Each check box shows the
 * current boolean in the global preference store, and a click writes the new state and saves the
 * store.
 */
package com.garmedor.ui.actions;

import com.garmedor.PrefUtil;
import com.garmedor.ui.PrefsPage;

import java.util.ResourceBundle;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbenchWindow;

/** The toolbar's preferences button: a click opens the dialog, its menu toggles the boolean preferences. */
public class TogglePrefsAction extends Action implements IMenuListener2, ToolbarPopupDropdownAction {

	private final IWorkbenchWindow window;

	public TogglePrefsAction(ResourceBundle bundle, IWorkbenchWindow window) {
		this.window = window;
		setId("selectedPrefs");
		DeltaAction.applyTexts(this, bundle, "selectedPrefs.");
	}

	@Override
	public void run() {
		OpenPrefsAction.open(window.getShell());
	}

	@Override
	public void runToolbarPrimary() {
		run();
	}

	@Override
	public void menuAboutToShow(IMenuManager manager) {
		IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
		// The switch key's toString is the key used in the preference store.
		PrefsPage.switches().forEach((key, label) -> {
			IAction toggle = new Action(label, IAction.AS_CHECK_BOX) {
				@Override
				public void run() {
					prefs.setValue(key.toString(), isChecked());
					PrefsPage.save(prefs);
				}
			};
			// The check box is set from the store each time the menu shows, so changes made in the
			// dialog appear here too.
			toggle.setChecked(prefs.getBoolean(key.toString()));
			manager.add(toggle);
		});
	}

	@Override
	public void menuAboutToHide(IMenuManager manager) {
	}
}
