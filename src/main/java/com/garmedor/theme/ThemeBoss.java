package com.garmedor.theme;

import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.interfaces.IColorProvider;
import com.garmedor.interfaces.IColorProvider.ColorId;
import com.norvabex.dw.ui.chrome.AppWindowToolbar;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/** The colour theme: the system's colours unless the stored theme names the dark palette. */
public enum ThemeBoss {
	INSTANCE;

	private static final Logger LOG = LoggerFactory.getLogger(ThemeBoss.class);

	/** The value of T_THEME that selects the dark palette; empty gives the system colours. */
	static final String DARK = "dark";

	private static final Color DARK_STRIP = new Color(43, 43, 43);
	private static final Color DARK_FOREGROUND = new Color(220, 220, 220);

	private volatile boolean dark;

	/** Follows changes of the stored theme from now on. */
	public void initialize() {
		PrefUtil.getGlobalPrefs().addPropertyChangeListener(e -> {
			if (PrefKey.T_THEME.toString().equals(e.getProperty())) {
				applyStoredOrSystemTheme();
				for (IWorkbenchWindow w : PlatformUI.getWorkbench().getWorkbenchWindows()) {
					if (w.getShell().getData("tb.appToolbarStripComposite") instanceof Composite strip)
						AppWindowToolbar.refreshThemeStripColors(strip);
				}
			}
		});
	}

	public void applyStoredOrSystemTheme() {
		dark = DARK.equals(PrefUtil.getGlobalPrefs().getString(PrefKey.T_THEME.toString()));
		LOG.info("theme: " + (dark ? DARK : "system"));
	}

	public IColorProvider getColorProvider(Display display) {
		if (dark) {
			return id -> id == ColorId.ChromeToolbarStrip ? DARK_STRIP : DARK_FOREGROUND;
		}
		return id -> display.getSystemColor(
				id == ColorId.ChromeToolbarStrip ? SWT.COLOR_WIDGET_BACKGROUND : SWT.COLOR_WIDGET_FOREGROUND);
	}
}
