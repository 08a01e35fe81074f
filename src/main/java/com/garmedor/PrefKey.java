package com.garmedor;

/** Preference keys; the key string is {@link #toString()}. */
public enum PrefKey {
	C_LAUNCH_MRU, C_SHOW_WELCOME_ON_STARTUP, C_CHECK_FOR_UPDATES, C_SHOW_TOOLBAR_LABELS, T_ENCODING_LOCALE, T_THEME
}
