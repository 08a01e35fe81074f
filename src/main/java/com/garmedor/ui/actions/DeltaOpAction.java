/*
 * Runs one of the comparison commands that its ActionMaker names on the active DeltaView's
 * controller, or Save and Save As on an active script editor. The constructor works out the source
 * and target sides from the enum name. canRun maps each op to the controller check that gates it,
 * update turns that check into the enabled state, and run repeats the check before calling the
 * matching controller method. File and URL choices come from SWT dialogs or askUrl, and a failure
 * is logged and shown in an error dialog.
 */
package com.garmedor.ui.actions;

import com.garmedor.Msg;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaController;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.ScriptEditor;
import com.garmedor.ui.UIMsg;
import com.norvabex.io.FileType;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;

/** The open, save, swap, navigate, copy, move and merge actions on the active comparison. */
public class DeltaOpAction extends DeltaAction {

	private static final Logger LOG = LoggerFactory.getLogger(DeltaOpAction.class);

	private final ActionMaker op;
	/** The sides a copy, move or swap acts on: Menu1 = with REF; "Left" = towards ONE. */
	private final Role from;
	private final Role to;

	public DeltaOpAction(IWorkbenchWindow window, ActionMaker op) {
		super(window, op.getId(), Msg.constructedKeyBundle(), op.getId() + ".", IAction.AS_PUSH_BUTTON);
		this.op = op;
		// Worked: MOVE_LEFT_MENU_1 gives from REF, to ONE; MOVE_LEFT_MENU_0 gives TWO to ONE;
		// MOVE_RIGHT_MENU_0 gives ONE to TWO. Ops whose names hold none of these still get a pair,
		// but only the swap, move and copy branches read it.
		boolean left = op.name().contains("LEFT");
		from = op.name().endsWith("_1") ? Role.REF : left ? Role.TWO : Role.ONE;
		to = left ? Role.ONE : Role.TWO;
	}

	@Override
	protected boolean canRun(DeltaView view) {
		// Without a view or an input nothing is enabled, which also keeps the later controller()
		// and getInput() calls from running on null.
		if (view == null || view.getInput() == null)
			return false;
		DeltaController c = view.controller();
		// Save As and both remote opens need a plain-file comparison (FileType.FILE), so folder
		// comparisons leave them disabled.
		boolean text = view.getInput().fileType() == FileType.FILE;
		switch (op) {
		case SAVE:
			return c.isDirty();
		case SAVE_AS:
		case SAVE_AS_REMOTE:
			return text && !c.isWorking() && !view.getInput().isEmpty();
		case OPEN_REMOTE:
		case OPEN_REMOTE_MB:
			return text && !c.isWorking();
		case SWAP_MENU_0:
		case SWAP_MENU_1:
			return c.canSwap(from, to);
		case NEXT_DIFF:
		case NEXT_DIFF_TB:
		case NEXT_CONFLICT:
		case NEXT_CONFLICT_TB:
			// The direction is +1 or -1, and the flag, read from the name, limits the jump to
			// conflicts; the toolbar (_TB) twins share the menu ops' checks.
			return c.canGo(1, op.name().contains("CONFLICT"));
		case PREVIOUS_DIFF:
		case PREVIOUS_DIFF_TB:
		case PREVIOUS_CONFLICT:
		case PREVIOUS_CONFLICT_TB:
			return c.canGo(-1, op.name().contains("CONFLICT"));
		case MERGE_NON_CONFLICTS:
		case MERGE_NON_CONFLICTS_TB:
			return c.canMerge();
		case MOVE_LEFT_MENU_0:
		case MOVE_LEFT_MENU_1:
		case MOVE_RIGHT_MENU_0:
		case MOVE_RIGHT_MENU_1:
			return c.canMove(from, to);
		case OPEN:
		case OPEN_MB:
			return !c.isWorking();
		// Every op not listed above is a copy from one side to the other.
		default:
			return c.canCopy(from, to);
		}
	}

	/** The active script editor: Save and Save As act on it. */
	private ScriptEditor script() {
		// Only Save and Save As go to a script editor, and only while one is the active part; any
		// other op, or Save with another part active, gets null and falls through to the
		// comparison.
		return (op == ActionMaker.SAVE || op == ActionMaker.SAVE_AS)
				&& window.getPartService().getActivePart() instanceof ScriptEditor s ? s : null;
	}

	@Override
	public void update() {
		ScriptEditor s = script();
		// For a script editor Save As is always enabled and Save only when the editor is dirty.
		setEnabled(s != null ? op == ActionMaker.SAVE_AS || s.isDirty() : canRun(view()));
	}

	@Override
	public void run() {
		ScriptEditor s = script();
		if (s != null) {
			if (op == ActionMaker.SAVE)
				s.doSave(null);
			else
				s.doSaveAs();
			return;
		}
		DeltaView view = view();
		// Checked again here because the state may have changed since the last update; a run with
		// nothing to act on does nothing.
		if (!canRun(view))
			return;
		DeltaController c = view.controller();
		Role role = view.activeRole();
		try {
			switch (op) {
			case OPEN:
			case OPEN_MB:
				// A folder comparison picks a directory and a file comparison picks a file; a
				// cancelled dialog returns null and opens nothing.
				String path = view.getInput().fileType() == FileType.FOLDER ? new DirectoryDialog(window.getShell()).open()
						: new FileDialog(window.getShell(), SWT.OPEN).open();
				if (path != null)
					c.open(role, path);
				break;
			case OPEN_REMOTE:
			case OPEN_REMOTE_MB:
				String url = askUrl();
				if (url != null)
					c.open(role, url);
				break;
			case SAVE:
				c.save();
				break;
			case SAVE_AS:
				FileDialog dialog = new FileDialog(window.getShell(), SWT.SAVE);
				// Makes the dialog ask before it replaces an existing file.
				dialog.setOverwrite(true);
				String target = dialog.open();
				if (target != null)
					c.saveAs(role, target);
				break;
			case SAVE_AS_REMOTE:
				String remote = askUrl();
				if (remote != null)
					c.saveAs(role, remote);
				break;
			case SWAP_MENU_0:
			case SWAP_MENU_1:
				c.swap(from, to);
				break;
			case NEXT_DIFF:
			case NEXT_DIFF_TB:
			case NEXT_CONFLICT:
			case NEXT_CONFLICT_TB:
				c.go(1, op.name().contains("CONFLICT"));
				break;
			case PREVIOUS_DIFF:
			case PREVIOUS_DIFF_TB:
			case PREVIOUS_CONFLICT:
			case PREVIOUS_CONFLICT_TB:
				c.go(-1, op.name().contains("CONFLICT"));
				break;
			case MERGE_NON_CONFLICTS:
			case MERGE_NON_CONFLICTS_TB:
				c.mergeNonConflicts();
				break;
			case MOVE_LEFT_MENU_0:
			case MOVE_LEFT_MENU_1:
			case MOVE_RIGHT_MENU_0:
			case MOVE_RIGHT_MENU_1:
				c.move(from, to);
				break;
			default:
				c.copy(from, to);
			}
		} catch (Exception ex) {
			// A failure of the controller call is logged and shown to the user here, so the
			// command does not propagate the exception.
			LOG.warn(getId() + " failed", ex);
			MessageDialog.openError(window.getShell(), UIMsg.DeltaOp_failed, ex.toString());
		}
		// Runs after success and failure alike, so enabled states are refreshed to match the new
		// comparison state.
		updateAll();
	}

	private String askUrl() {
		InputDialog dialog = new InputDialog(window.getShell(), title(this), UIMsg.DeltaOp_url,
				"http://", null);
		return dialog.open() == Window.OK ? dialog.getValue().trim() : null;
	}
}
