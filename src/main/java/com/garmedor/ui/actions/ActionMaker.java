/*
 * Maps each action constant to its id and to the action it creates for a window. Standard editing,
 * save-all and help actions come from the workbench's ActionFactory. Scripts, reports and layouts
 * have their own classes. Every other constant becomes a DeltaOpAction that receives the constant
 * itself. PRINT and ABOUT only supply an id and throw when asked to create.
 */
package com.garmedor.ui.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;

/** The window's actions that are made from a constant; the id comes from the constant. */
public enum ActionMaker {
	/**
	 * Each constant's string is its action id; the toolbar variants, ending in TB, get ids of
	 * their own.
	 */
	UNDO("undo"), REDO("redo"), CUT("cut"), COPY("copy"), PASTE("paste"), DELETE("delete"),
	OPEN("open"), OPEN_MB("openMB"), OPEN_REMOTE("openRemote"), OPEN_REMOTE_MB("openRemoteMB"),
	SAVE("save"), SAVE_AS("saveAs"), SAVE_AS_REMOTE("saveAsRemote"), SAVE_ALL("saveAll"),
	SWAP_MENU_0("swapMenu0"), SWAP_MENU_1("swapMenu1"),
	NEXT_DIFF("nextDelta"), PREVIOUS_DIFF("previousDelta"), NEXT_CONFLICT("nextConflict"),
	PREVIOUS_CONFLICT("previousConflict"), MERGE_NON_CONFLICTS("mergeNonConflicts"),
	NEXT_DIFF_TB("nextDeltaTB"), PREVIOUS_DIFF_TB("previousDeltaTB"), NEXT_CONFLICT_TB("nextConflictTB"),
	PREVIOUS_CONFLICT_TB("previousConflictTB"), MERGE_NON_CONFLICTS_TB("mergeNonConflictsTB"),
	COPY_LEFT_TB("copyLeftTB"), COPY_RIGHT_TB("copyRightTB"), COPY_LEFT("copyLeft"), COPY_RIGHT("copyRight"),
	COPY_LEFT_MENU_0("copyLeftMenu0"), COPY_LEFT_MENU_1("copyLeftMenu1"),
	COPY_RIGHT_MENU_0("copyRightMenu0"), COPY_RIGHT_MENU_1("copyRightMenu1"),
	MOVE_LEFT_MENU_0("moveLeftMenu0"), MOVE_LEFT_MENU_1("moveLeftMenu1"),
	MOVE_RIGHT_MENU_0("moveRightMenu0"), MOVE_RIGHT_MENU_1("moveRightMenu1"),
	RUN_SCRIPT("runScript"),
	CREATE_REPORT_HTML("createReportHtml"), CREATE_REPORT_JSON("createReportJson"),
	CREATE_REPORT_PATCH("createReportPatch"), COMPARE_SUMMARY("compareSummary"),
	COMPARE_2_WAY_VERTICAL("compare2WayVertical"), COMPARE_3_WAY_VERTICAL("compare3WayVertical"),
	HELP_SEARCH("helpSearch"), HELP_CONTENTS("helpContents"),
	PRINT("print"), ABOUT("about");

	private final String id;

	ActionMaker(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public IAction create(IWorkbenchWindow window) {
		// Creates the menu variant.
		return create(window, false);
	}

	public IAction create(IWorkbenchWindow window, boolean isToolBarAction) {
		switch (this) {
		case UNDO:
			return ActionFactory.UNDO.create(window);
		case REDO:
			return ActionFactory.REDO.create(window);
		case CUT:
			return ActionFactory.CUT.create(window);
		case COPY:
			return ActionFactory.COPY.create(window);
		case PASTE:
			return ActionFactory.PASTE.create(window);
		case DELETE:
			return ActionFactory.DELETE.create(window);
		case SAVE_ALL:
			return ActionFactory.SAVE_ALL.create(window);
		case HELP_SEARCH:
			return ActionFactory.HELP_SEARCH.create(window);
		case HELP_CONTENTS:
			return ActionFactory.HELP_CONTENTS.create(window);
		// Constants not named in this switch, such as NEXT_DIFF_TB or MOVE_LEFT_MENU_0, reach the
		// default branch.
		case RUN_SCRIPT:
			return new RunScriptAction(window);
		case CREATE_REPORT_HTML:
		case CREATE_REPORT_JSON:
		case CREATE_REPORT_PATCH:
		case COMPARE_SUMMARY:
			// The report action receives the constant, which tells it which of the four reports to
			// produce.
			return new ReportAction(window, this);
		case COMPARE_2_WAY_VERTICAL:
		case COMPARE_3_WAY_VERTICAL:
			// The flag is true only for the three-way layout.
			return new LayoutAction(window, this == COMPARE_3_WAY_VERTICAL);
		case PRINT:
		case ABOUT:
			// Callers must build these two themselves; asking here is an error.
			throw new UnsupportedOperationException(name() + " has its own action class");
		default:
			return new DeltaOpAction(window, this);
		}
	}
}
