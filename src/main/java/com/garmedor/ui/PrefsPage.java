/*
 * Preference page on the global preference store, laid out as a grid of field editors. switches()
 * is the single list of boolean preferences and their labels, which the page turns into
 * checkboxes. Two combos follow: one for the locale used to format dates and one for the theme,
 * each storing a string value. save() persists a store only when it is a scoped store and logs
 * failures instead of throwing.
 */
package com.garmedor.ui;

import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/** GarmeDor's preference page: the switches of {@link #switches()}, the date formatting locale, the theme. */
public class PrefsPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public static final String ID = "com.garmedor.ui.prefs";
	private static final Logger LOG = LoggerFactory.getLogger(PrefsPage.class);

	public PrefsPage() {
		super(GRID);
		// Field editors read and write this store, so every switch and combo here edits the global
		// preferences.
		setPreferenceStore(PrefUtil.getGlobalPrefs());
	}

	/** The boolean preferences with their labels (the page's and the toolbar menu's). */
	public static Map<PrefKey, String> switches() {
		// An EnumMap iterates in the declaration order of PrefKey, so the checkboxes appear in
		// that order, whatever the order of these put calls.
		Map<PrefKey, String> switches = new EnumMap<>(PrefKey.class);
		switches.put(PrefKey.C_LAUNCH_MRU, UIMsg.Prefs_launchMru);
		switches.put(PrefKey.C_SHOW_WELCOME_ON_STARTUP, UIMsg.Prefs_showWelcome);
		switches.put(PrefKey.C_CHECK_FOR_UPDATES, UIMsg.Prefs_checkForUpdates);
		switches.put(PrefKey.C_SHOW_TOOLBAR_LABELS, UIMsg.Prefs_toolbarLabels);
		return switches;
	}

	/** Writes the store to the instance area (the in-memory store of tests has nowhere to go). */
	public static void save(IPreferenceStore prefs) {
		try {
			// Any other store is only kept in memory, so nothing is written for it.
			if (prefs instanceof ScopedPreferenceStore scoped)
				scoped.save();
		} catch (IOException e) {
			// A failed write is logged and swallowed, so callers carry on with the values still
			// held in memory.
			LOG.error("Preferences not saved", e);
		}
	}

	@Override
	protected void createFieldEditors() {
		switches().forEach((key, label) -> addField(new BooleanFieldEditor(key.toString(), label,
				getFieldEditorParent())));
		// Each row is a label and a stored value. The first row stores an empty string for the
		// system locale. Locales with an empty display name, such as the root locale, are dropped.
		// The rest are sorted by that name and stored as language tags, for example "en-US".
		String[][] locales = Stream.concat(Stream.<String[]>of(new String[] { UIMsg.Prefs_systemLocale, "" }),
				Arrays.stream(Locale.getAvailableLocales()).filter(l -> !l.getDisplayName().isEmpty())
						.sorted(Comparator.comparing(Locale::getDisplayName))
						.map(l -> new String[] { l.getDisplayName(), l.toLanguageTag() }))
				.toArray(String[][]::new);
		addField(new ComboFieldEditor(PrefKey.T_ENCODING_LOCALE.toString(), UIMsg.Prefs_locale, locales,
				getFieldEditorParent()));
		// The empty value again means "follow the system". Only "dark" is stored as an explicit
		// theme.
		addField(new ComboFieldEditor(PrefKey.T_THEME.toString(), UIMsg.Prefs_theme,
				new String[][] { { UIMsg.Prefs_themeSystem, "" }, { UIMsg.Prefs_themeDark, "dark" } }, getFieldEditorParent()));
	}

	@Override
	public void init(IWorkbench workbench) {
	}
}
