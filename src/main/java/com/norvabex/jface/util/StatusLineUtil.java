package com.norvabex.jface.util;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.StatusLineContributionItem;
import org.eclipse.swt.widgets.Display;

public final class StatusLineUtil {

	private static final Logger LOG = LoggerFactory.getLogger(StatusLineUtil.class);
	private static final String ITEM_ID = "com.norvabex.timedMessage";
	private static final int SHOW_MS = 30000;

	private StatusLineUtil() {
	}

	/**
	 * Shows message in its own field of the status line (part activations reset the message area) and
	 * removes it after a while unless another message replaced it.
	 */
	public static void setTimedMessage(IStatusLineManager manager, String message) {
		if (manager.find(ITEM_ID) != null)
			manager.remove(ITEM_ID).dispose();
		StatusLineContributionItem item = new StatusLineContributionItem(ITEM_ID, message.length() + 4);
		item.setText(message);
		manager.add(item);
		manager.update(true);
		LOG.info("Status line: " + message);
		Display.getCurrent().timerExec(SHOW_MS, () -> {
			if (manager.find(ITEM_ID) == item) {
				manager.remove(item);
				item.dispose();
				manager.update(true);
			}
		});
	}
}
