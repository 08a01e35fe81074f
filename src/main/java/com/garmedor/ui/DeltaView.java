/*
 * Renders one comparison document either as a tree of folder entries or as two or three
 * side-by-side text panes, and feeds edits back to the document. setInput subscribes to the
 * document, whose notifications are deferred to the UI thread and run changed; changed re-renders,
 * updates the status-line summary and the action enablement, and calls the part's onChange. Typing
 * in a pane writes its text into the document. The updating flag keeps text the view sets itself
 * from being echoed back as an edit. Each pane's Edits holds its undo and redo stacks, and static
 * global handlers send the window's edit commands to the active view's focused pane.
 */
package com.garmedor.ui;

import com.garmedor.App;
import com.garmedor.Delta;
import com.garmedor.DeltaDoc;
import com.garmedor.FolderEntry;
import com.garmedor.FolderEntry.Status;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;
import com.garmedor.ui.actions.DeltaAction;
import com.norvabex.io.FileType;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.actions.ActionFactory;

/**
 * The comparison component of a CompareView / CompareEditor: side-by-side text panes with the delta lines marked
 * (the current delta stronger), or the entries of a folder comparison as a tree.
 */
public class DeltaView {

	/**
	 * Each kind of delta has a normal and a stronger shade. The stronger one marks the current
	 * delta and also draws the insertion lines in the paint listener.
	 */
	private static final Color CHANGED = new Color(220, 232, 252), CHANGED_CURRENT = new Color(150, 185, 245);
	private static final Color CONFLICT = new Color(252, 218, 218), CONFLICT_CURRENT = new Color(240, 145, 145);
	private static final Color ONLY_ONE_SIDE = new Color(252, 244, 200);
	/**
	 * Pane order from left to right; in three-pane mode REF sits between the two sides.
	 */
	private static final Role[] TWO_PANES = { Role.ONE, Role.TWO }, THREE_PANES = { Role.ONE, Role.REF, Role.TWO };
	/**
	 * Shared by every DeltaView: maps an action id to the test that decides whether that edit
	 * action is enabled for a pane. setActionHandlers fills it and updateEdits reads it.
	 */
	private static final Map<String, Predicate<StyledText>> EDITS = new HashMap<>();

	private final IWorkbenchPart part;
	private final Runnable onChange;
	private final DeltaController controller = new DeltaController(this);
	private final Composite root;
	private final Label errorLabel;
	private final Map<Role, StyledText> panes = new EnumMap<>(Role.class);
	private final Map<Role, Label> titles = new EnumMap<>(Role.class);
	private final Runnable docListener;
	private Control content;
	private Tree tree;
	private IDeltaDoc doc;
	/**
	 * Index into doc.deltas() of the current delta, or -1 when there is none.
	 */
	private int current = -1;
	private Role activeRole = Role.ONE;
	/**
	 * threePane chooses the pane layout for text documents. updating is true while the view itself
	 * sets a pane's text, so the Modify listener and Edits treat that change as a reload, not a
	 * user edit.
	 */
	private boolean threePane, updating;

	/** onChange tells the part that its title or dirty state may have changed. */
	public DeltaView(IWorkbenchPart part, Composite parent, Runnable onChange) {
		this.part = part;
		this.onChange = onChange;
		root = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = layout.marginHeight = 0;
		root.setLayout(layout);
		errorLabel = new Label(root, SWT.WRAP);
		errorLabel.setForeground(root.getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// Notifications are deferred with asyncExec, so changed may run after the widgets are
		// gone; that is why it checks isDisposed first.
		docListener = () -> root.getDisplay().asyncExec(this::changed);
		root.addListener(SWT.Dispose, e -> doc.removeChangeListener(docListener));
	}

	public void setInput(IDeltaDoc input) {
		// The old document is unsubscribed first, so only the current document notifies this view.
		if (doc != null)
			doc.removeChangeListener(docListener);
		doc = input;
		doc.addChangeListener(docListener);
		threePane = doc.isThreeWay();
		// Delta indices of the old document mean nothing for the new one, so the current delta is
		// reset before the layout is built for the new document.
		current = -1;
		build();
		changed();
	}

	private void changed() {
		if (root.isDisposed())
			return;
		// A recompare may leave fewer deltas, so an index past the end is dropped; for example,
		// current 5 with 3 deltas becomes -1.
		if (current >= doc.deltas().size())
			current = -1;
		refresh();
		controller.updateComparisonSummary();
		DeltaAction.updateAll();
		onChange.run();
	}

	private void build() {
		// Discards the old tree or sash and the pane maps, then builds a tree for folders or one
		// column per role. refresh calls this only when the shape changes.
		if (content != null)
			content.dispose();
		panes.clear();
		tree = null;
		if (doc.fileType() == FileType.FOLDER) {
			content = tree = new Tree(root, SWT.BORDER | SWT.FULL_SELECTION);
			tree.setHeaderVisible(true);
			String[] headers = { UIMsg.DeltaView_name, UIMsg.DeltaView_status };
			for (int i = 0; i < headers.length; i++) {
				TreeColumn column = new TreeColumn(tree, SWT.LEFT);
				column.setText(headers[i]);
				// The first column holds the entry name and the second its status.
				column.setWidth(i == 0 ? 420 : 160);
			}
			// Double-click or Enter on an entry opens its file comparison.
			tree.addListener(SWT.DefaultSelection, e -> openEntry());
			tree.addListener(SWT.Selection, e -> DeltaAction.updateAll()); // copy/move act on the selected entry
		} else {
			SashForm sash = new SashForm(root, SWT.HORIZONTAL);
			content = sash;
			for (Role role : threePane ? THREE_PANES : TWO_PANES)
				createPane(sash, role);
		}
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		root.layout(true, true);
	}

	private void createPane(Composite parent, Role role) {
		Composite column = new Composite(parent, SWT.NONE);
		column.setLayout(new GridLayout());
		Label title = new Label(column, SWT.NONE);
		title.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		StyledText pane = new StyledText(column, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		pane.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		pane.setFont(JFaceResources.getTextFont());
		// Storing the Edits object as the pane's data is how the static action handlers reach that
		// pane's undo and redo stacks.
		pane.setData(new Edits(pane));
		pane.addListener(SWT.FocusIn, e -> {
			// Focus decides which pane the window's edit actions and setFocus act on.
			activeRole = role;
			updateEdits();
		});
		pane.addListener(SWT.Selection, e -> updateEdits());
		pane.addListener(SWT.Modify, e -> {
			// Skipped while fillPane loads the text from the document, so only user typing writes
			// back and triggers the dirty refresh.
			if (!updating) {
				doc.setText(role, pane.getText());
				setDirty();
			}
		});
		pane.addPaintListener(e -> { // a line where the other side has lines this one has not
			List<Delta> deltas = doc.deltas();
			for (int i = 0; i < deltas.size(); i++) {
				Delta.Range r = deltas.get(i).range(role);
				// A zero-size range means the lines exist only on other sides. A horizontal line
				// is drawn at its start, thicker for the current delta; a start up to the line
				// count is accepted.
				if (r != null && r.size() == 0 && r.start() <= pane.getLineCount()) {
					e.gc.setForeground(deltas.get(i).conflict() ? CONFLICT_CURRENT : CHANGED_CURRENT);
					e.gc.setLineWidth(i == current ? 3 : 1);
					int y = pane.getLinePixel(r.start());
					e.gc.drawLine(0, y, pane.getClientArea().width, y);
				}
			}
		});
		panes.put(role, pane);
		titles.put(role, title);
	}

	/** Re-renders the panes or the tree from the document. */
	public void refresh() {
		boolean folder = doc.fileType() == FileType.FOLDER;
		// Rebuilds only when the shape has changed: folder versus text, or, for text, whether the
		// REF pane exists versus the three-pane setting.
		if (folder != (tree != null) || !folder && panes.containsKey(Role.REF) != threePane)
			build();
		errorLabel.setText(doc.error() != null ? doc.error() : "");
		errorLabel.setVisible(doc.error() != null);
		((GridData) errorLabel.getLayoutData()).exclude = doc.error() == null;
		if (folder)
			fillTree();
		else
			panes.forEach(this::fillPane);
		root.layout(true, true);
		updateEdits();
	}

	private void fillPane(Role role, StyledText pane) {
		UriInfo info = doc.uriInfo(role);
		// A pane's title is the side's given title if there is one, else its path; it is empty for
		// a side with no file.
		titles.get(role).setText(info == null ? "" : info.title() != null ? info.title() : info.path());
		// The text is replaced only when it differs, so a refresh keeps the caret, scroll position
		// and undo history of an unchanged pane.
		if (!pane.getText().equals(doc.text(role))) {
			updating = true;
			try {
				pane.setText(doc.text(role));
			} finally {
				updating = false;
			}
		}
		// All highlights are cleared first, then each delta's range is coloured.
		pane.setLineBackground(0, pane.getLineCount(), null);
		List<Delta> deltas = doc.deltas();
		for (int i = 0; i < deltas.size(); i++) {
			Delta delta = deltas.get(i);
			Delta.Range r = delta.range(role);
			int end = r == null ? 0 : Math.min(r.end(), pane.getLineCount());
			if (r != null && end > r.start()) {
				pane.setLineBackground(r.start(), end - r.start(), delta.conflict()
						? (i == current ? CONFLICT_CURRENT : CONFLICT) : (i == current ? CHANGED_CURRENT : CHANGED));
			}
		}
		pane.redraw();
	}

	private void fillTree() {
		tree.removeAll();
		String[] statusTexts = { UIMsg.DeltaView_same, UIMsg.DeltaView_changed, UIMsg.DeltaView_onlyLeft,
				UIMsg.DeltaView_onlyRight };
		// Maps each entry path to its item so that children attach to their parent item. A child
		// whose parent path has not been seen yet goes to the top level.
		Map<String, TreeItem> items = new HashMap<>();
		for (FolderEntry entry : doc.entries()) {
			int slash = entry.path().lastIndexOf('/');
			TreeItem parent = slash < 0 ? null : items.get(entry.path().substring(0, slash));
			TreeItem item = parent != null ? new TreeItem(parent, SWT.NONE) : new TreeItem(tree, SWT.NONE);
			// The status texts are indexed by the status ordinal, so the array's order has to
			// follow the declaration order of FolderEntry.Status.
			item.setText(new String[] { entry.path().substring(slash + 1), statusTexts[entry.status().ordinal()] });
			item.setData(entry);
			if (entry.status() != Status.SAME) {
				item.setBackground(entry.status() == Status.CHANGED ? CHANGED : ONLY_ONE_SIDE);
				if (parent != null)
					parent.setExpanded(true);
			}
			items.put(entry.path(), item);
		}
	}

	/** Opens the file comparison of the selected pair of files. */
	private void openEntry() {
		FolderEntry entry = selectedEntry();
		// Only files present on both sides (changed or same) open; folders and one-sided entries
		// do nothing.
		if (entry != null && !entry.folder() && (entry.status() == Status.CHANGED || entry.status() == Status.SAME)) {
			Map<Role, UriInfo> sides = new EnumMap<>(Role.class);
			// Each side's file is the entry path resolved against that side's folder, for ONE and
			// TWO only.
			for (Role role : TWO_PANES)
				sides.put(role, new UriInfo(Path.of(doc.uriInfo(role).path()).resolve(entry.path()).toString(),
						FileType.FILE));
			App.instance().viewBoss().createDocView(sides, null, null, true, null, true, true);
		}
	}

	public IWorkbenchPart getPart() {
		return part;
	}

	public IWorkbenchPartSite getSite() {
		return part != null ? part.getSite() : null;
	}

	IActionBars actionBars() {
		IWorkbenchPartSite site = getSite();
		// Views and editors expose their action bars through different site types. Any other site
		// gives null, and callers then skip the status-line and action updates.
		return site instanceof IViewSite ? ((IViewSite) site).getActionBars()
				: site instanceof IEditorSite ? ((IEditorSite) site).getActionBars() : null;
	}

	public IDeltaDoc getInput() {
		return doc;
	}

	public DeltaController controller() {
		return controller;
	}

	public int currentDelta() {
		return current;
	}

	public void setCurrentDelta(int index) {
		current = index;
		// Every pane is repainted for the new current delta. Each pane that has a range scrolls so
		// the delta starts three lines below the top; for example, start 10 gives top index 7 and
		// start 1 gives 0.
		Delta delta = index >= 0 && index < doc.deltas().size() ? doc.deltas().get(index) : null;
		panes.forEach((role, pane) -> {
			fillPane(role, pane);
			if (delta != null && delta.range(role) != null)
				pane.setTopIndex(Math.max(0, delta.range(role).start() - 3));
		});
	}

	public StyledText pane(Role role) {
		return panes.get(role);
	}

	public Role activeRole() {
		return activeRole;
	}

	public FolderEntry selectedEntry() {
		// Returns the first selected item's entry, or null when the view shows text or nothing is
		// selected.
		return tree == null || tree.getSelectionCount() == 0 ? null : (FolderEntry) tree.getSelection()[0].getData();
	}

	public boolean isThreePane() {
		return threePane;
	}

	public void setThreePane(boolean threePane) {
		this.threePane = threePane;
		refresh();
		// Leaving three-pane mode removes the REF pane, so the active role falls back to ONE if
		// REF was active.
		if (!panes.containsKey(activeRole))
			activeRole = Role.ONE;
		DeltaAction.updateAll();
	}

	public void setDirty() {
		onChange.run();
		DeltaAction.updateAll();
	}

	// what CompareView and CompareEditor share

	String fullTitle() {
		return doc.displayName();
	}

	boolean isDirty() {
		// The view is dirty if any side has unsaved edits.
		for (Role role : Role.values()) {
			if (doc.isDirty(role))
				return true;
		}
		return false;
	}

	void save() throws IOException {
		((DeltaDoc) doc).save();
		setDirty();
	}

	/** The Save of the parts: the controller's (it also writes sides that came from a URL); failures are shown. */
	void doSave() {
		try {
			controller.save();
		} catch (IOException ex) {
			MessageDialog.openError(root.getShell(), UIMsg.DeltaView_saveFailed, ex.getMessage());
		}
	}

	void setFocus() {
		// Without a pane for the active role, as in a folder view, focus goes to the tree or the
		// sash.
		StyledText pane = panes.get(activeRole);
		(pane != null ? pane : content).setFocus();
	}

	/** The edit actions of the window act on the focused pane of the active comparison. */
	static void setActionHandlers(IActionBars bars) {
		// Undo and redo depend on their stacks, cut and copy on a selection, and the rest on a
		// focused pane alone.
		Predicate<StyledText> any = pane -> true, selected = pane -> pane.getSelectionCount() > 0;
		handler(bars, ActionFactory.UNDO, pane -> ((Edits) pane.getData()).apply(true),
				pane -> !((Edits) pane.getData()).undo.isEmpty());
		handler(bars, ActionFactory.REDO, pane -> ((Edits) pane.getData()).apply(false),
				pane -> !((Edits) pane.getData()).redo.isEmpty());
		handler(bars, ActionFactory.CUT, StyledText::cut, selected);
		handler(bars, ActionFactory.COPY, StyledText::copy, selected);
		handler(bars, ActionFactory.PASTE, StyledText::paste, any);
		handler(bars, ActionFactory.DELETE, pane -> pane.invokeAction(ST.DELETE_NEXT), any);
		handler(bars, ActionFactory.SELECT_ALL, StyledText::selectAll, any);
		handler(bars, ActionFactory.FIND, DeltaView::find, any);
		bars.updateActionBars();
	}

	private static void handler(IActionBars bars, ActionFactory factory, Consumer<StyledText> operation,
			Predicate<StyledText> can) {
		// The map is static and keyed by action id, so a later registration replaces the test for
		// the same id.
		EDITS.put(factory.getId(), can);
		bars.setGlobalActionHandler(factory.getId(), new Action() {
			@Override
			public void run() {
				// The active view is looked up on each run, so one set of handlers serves
				// whichever comparison is active.
				DeltaView view = App.instance().viewBoss().activeDeltaView();
				StyledText pane = view != null ? view.pane(view.activeRole()) : null;
				if (pane != null && !pane.isDisposed()) {
					operation.accept(pane);
					// Enablement is recomputed afterwards, since the selection or the stacks may
					// have changed.
					view.updateEdits();
				}
			}
		});
	}

	/** Greys the edit actions that cannot act on the focused pane (of the active comparison only). */
	void updateEdits() {
		IActionBars bars = actionBars();
		StyledText pane = panes.get(activeRole);
		// Only the active comparison sets the shared handlers' enablement, so a background view
		// cannot grey out actions for the active one.
		if (bars != null && App.instance().viewBoss().activeDeltaView() == this)
			EDITS.forEach((id, can) -> bars.getGlobalActionHandler(id).setEnabled(pane != null && can.test(pane)));
	}

	/** Selects the next match of the text asked for, from the caret on (wrapping). */
	private static void find(StyledText pane) {
		InputDialog dialog = new InputDialog(pane.getShell(), UIMsg.DeltaView_findTitle, UIMsg.DeltaView_findMessage,
				pane.getSelectionText(), null);
		if (dialog.open() != Window.OK || dialog.getValue().isEmpty())
			return;
		String text = pane.getText(), wanted = dialog.getValue();
		// The search starts at the end of the selection, so repeating it moves past the current
		// match. If nothing follows, it searches again from the start. For example, with the
		// selection ending at 40 and the only match at 12, the match at 12 is selected.
		int at = text.indexOf(wanted, pane.getSelection().y);
		if (at < 0)
			at = text.indexOf(wanted);
		if (at >= 0)
			pane.setSelection(at, at + wanted.length());
	}

	/** The undo and redo stacks of a pane (user edits only; a change of the document's text clears them). */
	private final class Edits implements ExtendedModifyListener {
		/**
		 * Stores the offset and length of the new text and the text it replaced, which is what
		 * replaceTextRange needs to invert the edit.
		 */
		private record Edit(int start, int length, String replaced) {
		}

		private final StyledText pane;
		private final Deque<Edit> undo = new ArrayDeque<>(), redo = new ArrayDeque<>();
		/**
		 * Set only while apply replays an edit. The inverse from the resulting modify event goes
		 * to this stack instead of undo, and redo is not cleared.
		 */
		private Deque<Edit> inverse;

		Edits(StyledText pane) {
			this.pane = pane;
			pane.addExtendedModifyListener(this);
		}

		@Override
		public void modifyText(ExtendedModifyEvent e) {
			// Reloading from the document clears both histories, because their offsets belong to
			// the old text.
			if (updating) {
				undo.clear();
				redo.clear();
			} else {
				(inverse != null ? inverse : undo).push(new Edit(e.start, e.length, e.replacedText));
				if (inverse == null)
					redo.clear();
			}
			updateEdits();
		}

		void apply(boolean isUndo) {
			Deque<Edit> from = isUndo ? undo : redo;
			if (from.isEmpty())
				return;
			Edit edit = from.pop();
			inverse = isUndo ? redo : undo;
			try {
				pane.replaceTextRange(edit.start(), edit.length(), edit.replaced());
			} finally {
				inverse = null;
			}
			// Puts the caret after the text that was put back.
			pane.setSelection(edit.start() + edit.replaced().length());
		}
	}
}
