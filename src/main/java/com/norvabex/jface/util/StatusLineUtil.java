package com.norvabex.jface.util;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.widgets.Display;

public final class StatusLineUtil {

	private static final Logger LOG = LoggerFactory.getLogger(StatusLineUtil.class);
	private static final int SHOW_MS = 30000;
	private static Object lastMessage;

	private StatusLineUtil() {
	}

	/** Shows message in the status line and clears it after a while unless another message replaced it. */
	public static void setTimedMessage(IStatusLineManager manager, String message) {
		manager.setMessage(message);
		LOG.info("Status line: " + message);
		Object token = lastMessage = new Object();
		Display.getCurrent().timerExec(SHOW_MS, () -> {
			if (token == lastMessage)
				manager.setMessage(null);
		});
	}
}
