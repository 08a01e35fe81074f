/*
 * Creates the bundle's preference store lazily on first use and sets its defaults. Under OSGi the
 * store is scoped to the instance area under the bundle's symbolic name, and Initializer runs
 * through its plugin.xml registration; outside OSGi an in-memory store is made and Initializer is
 * run here directly. getPrefStore is another name for the same store, and cleanupPrefPages trims
 * the workbench Preferences dialog.
 */
package com.garmedor;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/** The bundle's preference store (kept in the instance area) and its defaults. */
public final class PrefUtil {

	private static IPreferenceStore store;

	private PrefUtil() {
	}

	/** Sets the defaults; registered in plugin.xml. */
	public static class Initializer extends AbstractPreferenceInitializer {
		@Override
		public void initializeDefaultPreferences() {
			IPreferenceStore s = getGlobalPrefs();
			s.setDefault(PrefKey.C_LAUNCH_MRU.toString(), true);
			s.setDefault(PrefKey.C_SHOW_WELCOME_ON_STARTUP.toString(), true);
			s.setDefault(PrefKey.C_CHECK_FOR_UPDATES.toString(), true);
			s.setDefault(PrefKey.C_SHOW_TOOLBAR_LABELS.toString(), false);
			// An empty string means no locale or theme is chosen; LocaleUtil applies only a
			// non-empty locale tag.
			s.setDefault(PrefKey.T_ENCODING_LOCALE.toString(), "");
			s.setDefault(PrefKey.T_THEME.toString(), "");
		}
	}

	public static synchronized IPreferenceStore getGlobalPrefs() {
		if (store == null) {
			Bundle bundle = FrameworkUtil.getBundle(PrefUtil.class);
			if (bundle != null) {
				store = new ScopedPreferenceStore(InstanceScope.INSTANCE, bundle.getSymbolicName());
			} else { // outside OSGi (tests): in memory
				store = new PreferenceStore();
				// Must follow the assignment above: Initializer calls getGlobalPrefs, which now
				// returns this store instead of recursing, since store is set and the lock is
				// reentrant.
				new Initializer().initializeDefaultPreferences();
			}
		}
		return store;
	}

	/** The same store as {@link #getGlobalPrefs()}. */
	public static IPreferenceStore getPrefStore() {
		return getGlobalPrefs();
	}

	/** Removes the platform's pages from the Preferences dialog: GarmeDor's own remain. */
	public static void cleanupPrefPages() {
		PreferenceManager manager = PlatformUI.getWorkbench().getPreferenceManager();
		for (IPreferenceNode node : manager.getRootSubNodes()) {
			// Only top-level nodes are checked; removing one also takes the pages beneath it.
			if (!node.getId().startsWith("com.garmedor"))
				manager.remove(node);
		}
	}
}
