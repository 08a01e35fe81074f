package com.garmedor.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public final class TrayItemHelper {

	private TrayItemHelper() {
	}

	/** An icon of the shell on the system tray that shows the shell when selected; null without a tray. */
	public static TrayItem createTrayItem(Shell shell) {
		Tray tray = shell.getDisplay().getSystemTray();
		if (tray == null)
			return null;
		TrayItem item = new TrayItem(tray, SWT.NONE);
		item.setImage(shell.getImage());
		item.setToolTipText(shell.getText());
		item.addListener(SWT.Selection, e -> {
			shell.setVisible(true);
			shell.setMinimized(false);
			shell.forceActive();
		});
		return item;
	}
}
