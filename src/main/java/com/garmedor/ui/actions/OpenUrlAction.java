package com.garmedor.ui.actions;

import com.garmedor.Msg;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.program.Program;

/** Opens the address of the product property {@code <id>Url} (a page or a mailto:) in the system browser. */
public abstract class OpenUrlAction extends Action {

	private static final Logger LOG = LoggerFactory.getLogger(OpenUrlAction.class);

	protected OpenUrlAction(String id) {
		setId(id);
		DeltaAction.applyTexts(this, Msg.constructedKeyBundle(), id + ".");
	}

	@Override
	public void run() {
		open(Platform.getProduct().getProperty(getId() + "Url"));
	}

	/** The desktop's handler (the platform's browser support on Linux only tries firefox and then shows an unfilled "{0}"). */
	public static void open(String address) {
		if (!Program.launch(address)) {
			LOG.warn("No browser for " + address);
			MessageDialog.openError(UiUtil.getActiveWindowShell(), UIMsg.Browser_title, NLS.bind(UIMsg.Browser_failed, address));
		}
	}
}
