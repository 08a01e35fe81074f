/*
 * Checks that the preferences page writes edited values to the global store, that the saved locale
 * is applied, and that restoring defaults brings back the starting values. The edit method walks
 * the control tree, flips two checkboxes found by their labels, and picks an entry in each combo.
 * The values method renders every key in declaration order. Keys starting with "T_" are written as
 * quoted strings and all others as booleans.
 */
package com.garmedor.ui.actions;

import static org.junit.jupiter.api.Assertions.*;

import com.garmedor.LocaleUtil;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.ui.PrefsPage;
import com.garmedor.ui.UIMsg;

import java.util.Locale;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class PrefsTest {

	/** Switches the launch MRU and labels boxes, and chooses German dates and the dark theme. */
	private static void edit(Composite parent) {
		for (Control c : parent.getChildren()) {
			// Matches buttons by their label text and flips whatever state they start in.
			if (c instanceof Button b && (b.getText().equals(UIMsg.Prefs_launchMru) || b.getText().equals(UIMsg.Prefs_toolbarLabels)))
				b.setSelection(!b.getSelection());
			if (c instanceof Combo combo) {
				// In each combo only one of the two entries is found, and the other lookup returns
				// -1. The max picks the one that exists: in the theme combo the locale lookup
				// gives -1, so the dark entry's index wins.
				combo.select(Math.max(combo.indexOf(Locale.GERMANY.getDisplayName()), combo.indexOf(UIMsg.Prefs_themeDark)));
				// select() alone sends no selection event, so the listeners are fired by hand to
				// let the page see the change.
				combo.notifyListeners(SWT.Selection, null);
			}
			if (c instanceof Composite child)
				edit(child);
		}
	}

	private static String values(IPreferenceStore prefs) {
		String values = "";
		for (PrefKey key : PrefKey.values())
			values += key.name().startsWith("T_") ? "'" + prefs.getString(key.toString()) + "' " : prefs.getBoolean(key.toString()) + " ";
		return values;
	}

	@Test
	void pageStoresChangesAndDefaultsComeBack() {
		IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
		// Four booleans, then two empty text values.
		String defaults = "true true true false '' '' ";
		assertEquals(defaults, values(prefs));
		Shell shell = new Shell(Display.getDefault());
		PrefsPage page = new PrefsPage();
		page.createControl(shell);
		edit(shell);
		assertTrue(page.performOk());
		shell.dispose();
		// The first and fourth booleans are flipped by the two checkboxes, and the texts now hold
		// the chosen locale tag and theme.
		assertEquals("false true true true 'de-DE' 'dark' ", values(prefs));
		// Save the format locale before applying preferences and put it back afterwards, so the
		// German setting does not carry into other tests.
		Locale format = Locale.getDefault(Locale.Category.FORMAT);
		LocaleUtil.applyLocaleFromPrefs(prefs);
		assertEquals(Locale.GERMANY, Locale.getDefault(Locale.Category.FORMAT));
		Locale.setDefault(Locale.Category.FORMAT, format);
		OpenDefaultPrefsAction.restoreDefaults();
		assertEquals(defaults, values(prefs));
	}
}
