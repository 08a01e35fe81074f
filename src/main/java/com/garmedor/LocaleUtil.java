package com.garmedor;

import com.norvabex.StringUtil;

import java.util.Locale;

import org.eclipse.jface.preference.IPreferenceStore;

public final class LocaleUtil {

	private LocaleUtil() {
	}

	/** Formats dates in the locale of {@link PrefKey#T_ENCODING_LOCALE} when one is set. */
	public static void applyLocaleFromPrefs(IPreferenceStore prefs) {
		String tag = prefs.getString(PrefKey.T_ENCODING_LOCALE.toString());
		if (!StringUtil.isEmpty(tag))
			Locale.setDefault(Locale.Category.FORMAT, Locale.forLanguageTag(tag));
	}
}
