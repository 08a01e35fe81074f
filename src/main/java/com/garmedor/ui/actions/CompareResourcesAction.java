/*
 * Base of the actions that start a comparison of two chosen files or folders. run asks for the
 * left side, then the right, with a file or folder dialog depending on the type, and hands both to
 * the view boss. The menu instance fills its submenu with itself followed by the recent
 * comparisons of the same type, and the toolbar instance fills its drop-down with those recent
 * comparisons. Choosing a recent one reopens it through viewDoc.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.UIMsg;
import com.norvabex.io.FileType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Starts a comparison of two files or folders the user chooses. The menu instance fills its submenu (itself, then
 * the recent comparisons of its type), the toolbar instance its drop-down with the recent comparisons.
 */
public abstract class CompareResourcesAction extends DropdownMenuAction implements IMenuListener2 {

	/**
	 * At most ten recent comparisons are listed.
	 */
	private static final int RECENT = 10;

	private final FileType type;

	protected CompareResourcesAction(ResourceBundle bundle, IWorkbenchWindow window, boolean isToolBarAction,
			String id, FileType type) {
		// Only the id depends on the variant; both variants read their texts under the same
		// prefix.
		super(window, isToolBarAction ? id + "TB" : id, bundle, id + ".");
		this.type = type;
	}

	@Override
	protected boolean canRun(DeltaView view) {
		// Always enabled, since starting a comparison needs no active view.
		return true;
	}

	@Override
	public void run() {
		Map<Role, UriInfo> sides = new EnumMap<>(Role.class);
		// The left side is asked for first and stored as ONE, the right as TWO.
		for (Role role : new Role[] { Role.ONE, Role.TWO }) {
			String text = role == Role.ONE ? UIMsg.CompareAction_left : UIMsg.CompareAction_right;
			String path;
			if (type == FileType.FOLDER) {
				DirectoryDialog dialog = new DirectoryDialog(window.getShell());
				dialog.setText(text);
				path = dialog.open();
			} else {
				FileDialog dialog = new FileDialog(window.getShell(), SWT.OPEN);
				dialog.setText(text);
				path = dialog.open();
			}
			// Cancelling either dialog stops here, so no comparison is started with a single side.
			if (path == null)
				return;
			sides.put(role, new UriInfo(path, type));
		}
		App.instance().viewBoss().createDocView(sides, null, null, true, null, true, true);
	}

	private List<IDeltaDoc> recent() {
		// The first ten documents of this type are taken, in the order the document boss returns
		// them.
		return App.instance().docBoss().getAll(type, false).stream().limit(RECENT).toList();
	}

	@Override
	public void populateMenu(Menu menu) {
		for (IDeltaDoc doc : recent())
			addItem(menu, doc.displayName(), () -> App.instance().viewBoss().viewDoc(doc, true));
	}

	@Override
	public void menuAboutToShow(IMenuManager manager) {
		// The action itself comes first, followed by the recent comparisons.
		manager.add(this);
		for (IDeltaDoc doc : recent()) {
			manager.add(new Action(doc.displayName()) {
				@Override
				public void run() {
					App.instance().viewBoss().viewDoc(doc, true);
				}
			});
		}
	}

	@Override
	public void menuAboutToHide(IMenuManager manager) {
	}
}
