/*
 * Writes the active comparison to a file the user picks, as an HTML, JSON or patch report, or for
 * the summary operation shows the compared paths, the counts and the changed line totals in an
 * information dialog. The ActionMaker given to the constructor sets both the action id and the
 * branch that run takes, and any operation other than summary, HTML or JSON falls through to a
 * patch. A failed write is logged and reported in an error dialog, not thrown.
 */
package com.garmedor.ui.actions;

import com.garmedor.Delta;
import com.garmedor.Msg;
import com.garmedor.Reports;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaController;
import com.garmedor.ui.UIMsg;
import com.norvabex.io.FileType;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;

/** File > Report: the active comparison as HTML, patch or JSON, written to a file the user picks; Compare Summary. */
public class ReportAction extends DeltaAction {

	private static final Logger LOG = LoggerFactory.getLogger(ReportAction.class);

	private final ActionMaker op;

	public ReportAction(IWorkbenchWindow window, ActionMaker op) {
		super(window, op.getId(), Msg.constructedKeyBundle(), op.getId() + ".", AS_PUSH_BUTTON);
		this.op = op;
	}

	@Override
	public void run() {
		IDeltaDoc doc = view().getInput();
		String title = DeltaAction.title(this);
		// The summary returns here, before any file dialog is opened.
		if (op == ActionMaker.COMPARE_SUMMARY) {
			MessageDialog.openInformation(window.getShell(), title, summary(doc));
			return;
		}
		String ext = op == ActionMaker.CREATE_REPORT_HTML ? "html" : op == ActionMaker.CREATE_REPORT_JSON ? "json" : "patch";
		FileDialog dialog = new FileDialog(window.getShell(), SWT.SAVE);
		dialog.setText(title);
		dialog.setFilterExtensions(new String[] { "*." + ext, "*" });
		// The default name is the first side's file name plus the extension, so comparing a.txt as
		// HTML suggests a.txt.html.
		dialog.setFileName(new File(doc.uriInfo(Role.ONE).path()).getName() + "." + ext);
		dialog.setOverwrite(true);
		String file = dialog.open();
		// The dialog returns null when the user cancels, and then nothing is written.
		if (file == null)
			return;
		try {
			String text = ext.equals("html") ? Reports.html(doc) : ext.equals("json") ? Reports.json(doc) : Reports.patch(doc);
			Files.writeString(Path.of(file), text);
			LOG.info("Report written: " + file);
		} catch (IOException ex) {
			LOG.error("Report not written: " + file, ex);
			MessageDialog.openError(window.getShell(), title, NLS.bind(UIMsg.Report_writeFailed, file, ex.getMessage()));
		}
	}

	/** The sides, the counts of DeltaController.summary and, for texts, the changed lines per side. */
	static String summary(IDeltaDoc doc) {
		StringBuilder sb = new StringBuilder();
		for (Role role : Reports.roles(doc))
			sb.append(doc.uriInfo(role).path()).append('\n');
		sb.append('\n').append(DeltaController.summary(doc));
		// Line totals are added only for text comparisons that have no error, so a folder
		// comparison shows just the paths and counts.
		if (doc.fileType() == FileType.FILE && doc.error() == null) {
			int one = 0, two = 0;
			for (Delta delta : doc.deltas()) {
				// Each delta adds the size of its first side and its second side to the running
				// totals.
				one += delta.one().size();
				two += delta.two().size();
			}
			sb.append('\n').append(NLS.bind(UIMsg.Summary_lines, one, two));
		}
		return sb.toString();
	}
}
