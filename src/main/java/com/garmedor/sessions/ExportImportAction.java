/*
 * A menu action that, depending on its flag, imports or exports the document history through the
 * state singleton. The constructor sets the id and takes its texts from bundle keys prefixed by
 * that id. run asks for a file, does nothing on cancel, and shows an error dialog when the I/O or
 * a runtime step fails.
 */
package com.garmedor.sessions;

import com.garmedor.Msg;
import com.garmedor.StateBoss;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.actions.DeltaAction;

import java.io.IOException;
import java.nio.file.Paths;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;

/** File > History > Import ("importHistory", isImport true) or Export ("exportHistory", false). */
public class ExportImportAction extends Action {

	private final IWorkbenchWindow window;
	private final boolean isImport;

	public ExportImportAction(IWorkbenchWindow window, boolean isImport) {
		this.window = window;
		this.isImport = isImport;
		setId(isImport ? "importHistory" : "exportHistory");
		DeltaAction.applyTexts(this, Msg.constructedKeyBundle(), getId() + ".");
	}

	@Override
	public void run() {
		FileDialog dialog = new FileDialog(window.getShell(), isImport ? SWT.OPEN : SWT.SAVE);
		// Only takes effect for SAVE dialogs, where it asks before replacing an existing file.
		dialog.setOverwrite(true);
		String file = dialog.open();
		if (file == null)
			return;
		try {
			if (isImport)
				StateBoss.INSTANCE.importHistory(Paths.get(file));
			else
				StateBoss.INSTANCE.exportHistory(Paths.get(file));
		} catch (IOException | RuntimeException ex) {
			MessageDialog.openError(window.getShell(), DeltaAction.title(this),
					NLS.bind(UIMsg.History_ioError, file, ex.getMessage()));
		}
	}
}
