/*
 * Lets the user pick a JSON report and parses it with Reports.fromJson into a map from role to
 * side description. A new comparison view is then opened on those sides. A file that can't be read
 * or parsed only gets a log entry and an error dialog.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.Reports;
import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.garmedor.ui.UIMsg;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.ResourceBundle;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;

/** File > Report > Open JSON Report: reopens the comparison a JSON report describes. */
public class OpenReportJsonAction extends Action {

	private static final Logger LOG = LoggerFactory.getLogger(OpenReportJsonAction.class);

	private final IWorkbenchWindow window;

	public OpenReportJsonAction(ResourceBundle bundle, IWorkbenchWindow window) {
		this.window = window;
		setId("openReportJson");
		DeltaAction.applyTexts(this, bundle, "openReportJson.");
	}

	@Override
	public void run() {
		FileDialog dialog = new FileDialog(window.getShell(), SWT.OPEN);
		// The JSON filter comes first and is selected at the start, and "*" lets any file be
		// chosen.
		dialog.setFilterExtensions(new String[] { "*.json", "*" });
		String file = dialog.open();
		if (file == null)
			return;
		Map<Role, UriInfo> sides;
		try {
			// readString decodes as UTF-8, so a file in another encoding fails with an IOException
			// and is reported as not being a report.
			sides = Reports.fromJson(Files.readString(Path.of(file)));
		} catch (IOException | IllegalArgumentException ex) {
			LOG.warn("Not a JSON report: " + file + ": " + ex.getMessage());
			MessageDialog.openError(window.getShell(), DeltaAction.title(this),
					NLS.bind(UIMsg.Report_notReport, file));
			return;
		}
		App.instance().viewBoss().createDocView(sides, null, null, true, null, true, true);
	}
}
