package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.chrome.toolbar.ToolbarCaptions;
import com.garmedor.ui.DeltaView;

import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * An action of the window that acts on the active comparison: enabled only when {@link #canRun(DeltaView)}.
 * Every instance is refreshed by {@link #updateAll()} (called when the active comparison changes or is
 * recomputed) until its window closes.
 */
public abstract class DeltaAction extends Action implements IUpdate, ActionFactory.IWorkbenchAction {

	/**
	 * Iteration works on a snapshot, so actions created or disposed while updateAll runs do not
	 * throw; they are picked up or dropped from the next call on.
	 */
	private static final List<DeltaAction> ALL = new CopyOnWriteArrayList<>();

	protected final IWorkbenchWindow window;

	/** Text and tooltip come from keyPrefix + "label" / "tooltip" of the bundle. */
	protected DeltaAction(IWorkbenchWindow window, String id, ResourceBundle bundle, String keyPrefix, int style) {
		// The text starts as null so that applyTexts can tell whether a label was set before a key
		// went missing.
		super(null, style);
		this.window = window;
		setId(id);
		applyTexts(this, bundle, keyPrefix);
		// Registered for refreshes from construction until dispose; an action that is never
		// disposed stays in the list.
		ALL.add(this);
	}

	public static void applyTexts(IAction action, ResourceBundle bundle, String keyPrefix) {
		try {
			action.setText(bundle.getString(keyPrefix + "label"));
			action.setToolTipText(bundle.getString(keyPrefix + "tooltip"));
		} catch (MissingResourceException ex) {
			// A missing tooltip keeps the label already set; only a missing label falls back to
			// the key prefix, so the action always gets some text.
			if (action.getText() == null)
				action.setText(keyPrefix);
		}
	}

	/** The action's text as a dialog title: no mnemonic, no ellipsis. */
	public static String title(IAction action) {
		return ToolbarCaptions.prepare(action.getText());
	}

	/** Refreshes the enabled state of every comparison action. */
	public static void updateAll() {
		for (DeltaAction action : ALL)
			action.update();
	}

	/** The active comparison, or null. */
	protected DeltaView view() {
		return App.instance().viewBoss().activeDeltaView();
	}

	/**
	 * The default needs only an active comparison; subclasses narrow this.
	 */
	protected boolean canRun(DeltaView view) {
		return view != null;
	}

	@Override
	public void update() {
		setEnabled(canRun(view()));
	}

	/** Called when the window closes (ActionBarAdvisor.disposeActions): no longer refreshed. */
	@Override
	public void dispose() {
		ALL.remove(this);
	}
}
