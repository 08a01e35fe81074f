/*
 * Creates the window's actions and builds its menu bar and toolbars on top of the Eclipse
 * ActionBarAdvisor lifecycle. makeActions registers every action under its id. The menu builders,
 * fillCoolBar and buildChromeToolbarModel then look those ids up through getAction, so
 * registration must come first. An id that was never registered gives null, or a
 * NullPointerException when it goes through actionOrDie. Every registered action is also kept in
 * actionsClone, which updateActions walks to refresh state and disposeActions empties. fillCoolBar
 * fills a classic JFace cool bar only when DwAppChrome is disabled, while buildChromeToolbarModel
 * describes a toolbar as an AppToolbarModel with left, center and right sections.
 */
package com.garmedor.product.application.internal;

import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.chrome.toolbar.ToolbarActionMenuPresenter;
import com.garmedor.chrome.toolbar.ToolbarMenuListenerPresenter;
import com.garmedor.sessions.ExportImportAction;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.actions.AboutAction;
import com.garmedor.ui.actions.ActionMaker;
import com.garmedor.ui.actions.ClearHistoryAction;
import com.garmedor.ui.actions.CloseAllAction;
import com.garmedor.ui.actions.CompareAction;
import com.garmedor.ui.actions.CompareFilesAction;
import com.garmedor.ui.actions.CompareFoldersAction;
import com.garmedor.ui.actions.DWOnlineAction;
import com.garmedor.ui.actions.NorvabexOnlineAction;
import com.garmedor.ui.actions.DropdownMenuAction;
import com.garmedor.ui.actions.IActionAccessor;
import com.garmedor.ui.actions.InstallLicenseAction;
import com.garmedor.ui.actions.OnlineHelpAction;
import com.garmedor.ui.actions.OpenDefaultPrefsAction;
import com.garmedor.ui.actions.OpenPrefsAction;
import com.garmedor.ui.actions.OpenReportJsonAction;
import com.garmedor.ui.actions.OpenScriptAction;
import com.garmedor.ui.actions.OrganizeHistoryAction;
import com.garmedor.ui.actions.PageSetupAction;
import com.garmedor.ui.actions.PrintAction;
import com.garmedor.ui.actions.PrintPreviewAction;
import com.garmedor.ui.actions.PurchaseAction;
import com.garmedor.ui.actions.ScriptGalleryAction;
import com.garmedor.ui.actions.SelectLayoutAction;
import com.garmedor.ui.actions.ShowConsoleAction;
import com.garmedor.ui.actions.StopAction;
import com.garmedor.ui.actions.SubmitFeedbackAction;
import com.garmedor.ui.actions.SwapAction;
import com.garmedor.ui.actions.TogglePrefsAction;
import com.garmedor.ui.actions.WorkflowsAction;
import com.norvabex.dw.ui.chrome.AppToolbarModel;
import com.norvabex.dw.ui.chrome.AppToolbarNode;
import com.norvabex.dw.ui.chrome.AppWindowToolbar;
import com.norvabex.dw.ui.chrome.DwAppChrome;
import com.norvabex.dw.ui.chrome.ToolbarDropdownControlPresenter;
import com.norvabex.dw.ui.chrome.ToolbarMenuProviderPresenter;
import com.norvabex.jface.util.Spacer;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.internal.provisional.application.IActionBarConfigurer2;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * Besides the inherited advisor role, it exposes getAction publicly through IActionAccessor and
 * hands itself to UiUtil on construction.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor implements IActionAccessor
{
	private static final Logger LOG = LoggerFactory.getLogger(ApplicationActionBarAdvisor.class);

	/**
	 * Public and volatile so other threads can switch it at runtime. While true, the workflows
	 * item is added to both toolbars whatever the system property says. It is read on each
	 * fillCoolBar or buildChromeToolbarModel call, so a change affects only toolbars built
	 * afterwards.
	 */
	public static volatile boolean SHOW_DEBUG_TOOLBAR_COMMAND_ITEMS = true;
	private static final String DEBUG_TOOLBAR_COMMAND_ITEMS_SYSTEM_PROPERTY = "com.garmedor.showDebugToolbarCommands";

	/**
	 * Returns true when the static flag is set. Otherwise it returns true only if the system
	 * property below holds "true", which Boolean.getBoolean compares ignoring case. For example,
	 * flag false with -Dcom.garmedor.showDebugToolbarCommands=TRUE gives true, while flag false
	 * with the property absent gives false.
	 */
	private static boolean showDebugToolbarCommandItems()
	{
		if (SHOW_DEBUG_TOOLBAR_COMMAND_ITEMS != true)
		{
			// fall back to the system property
			if (Boolean.getBoolean(DEBUG_TOOLBAR_COMMAND_ITEMS_SYSTEM_PROPERTY) != true)
			{
				return false;                
			}
		}

		return true;
	}


	/*
	 * Allow to switch from imgDescriptor icon display to text
	 * icon display.
	 */
	private static final boolean USE_LARGE_ICONS = true;

  	/**
  	 * Lets dispose reach super.dispose at most once.
  	 */
  	private boolean disposed = false;

  	// copy of the registered actions, used to refresh their state
  	private Map<String, IAction> actionsClone = new HashMap<>();

	/**
	 * Registers this advisor with UiUtil as soon as it is built, before makeActions has run. Until
	 * then, getAction through that reference returns null for every id.
	 */
	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer)
	{
		super(configurer);
		UiUtil.setActionAdvisor(this);
	}

	/**
	 * Appends a "shortcuts" submenu of workbench window-management actions. Each id must already
	 * be registered in makeActions, because the lookups go through getAction.
	 */
	private void addKeyboardShortcuts(MenuManager menu)
	{
		MenuManager subMenu = new MenuManager(Msg.Workbench_shortcuts, "shortcuts");//$NON-NLS-1$
		menu.add(subMenu);

		subMenu.add(getAction(ActionFactory.SHOW_PART_PANE_MENU.getId()));
		subMenu.add(getAction(ActionFactory.SHOW_VIEW_MENU.getId()));
		subMenu.add(new Separator());

		subMenu.add(getAction(ActionFactory.MAXIMIZE.getId()));
		subMenu.add(getAction(ActionFactory.MINIMIZE.getId()));
		subMenu.add(new Separator());

		subMenu.add(getAction(ActionFactory.ACTIVATE_EDITOR.getId()));
		subMenu.add(getAction(ActionFactory.NEXT_EDITOR.getId()));
		subMenu.add(getAction(ActionFactory.PREVIOUS_EDITOR.getId()));
		subMenu.add(getAction(ActionFactory.SHOW_OPEN_EDITORS.getId()));
		subMenu.add(getAction(ActionFactory.SHOW_WORKBOOK_EDITORS.getId()));
		subMenu.add(new Separator());

		subMenu.add(getAction(ActionFactory.NEXT_PART.getId()));
		subMenu.add(getAction(ActionFactory.PREVIOUS_PART.getId()));

	}

	/**
	 * JFace wraps the added IAction in an ActionContributionItem whose id is the action id, which
	 * is why find(actionId) locates it and the cast holds. forceText makes the item show its label
	 * even when it has an image. Callers pass !USE_LARGE_ICONS, which is false, so that branch is
	 * not taken as the constant stands.
	 */
	private void addToolItem(IToolBarManager toolBar, String actionId, boolean forceText)
	{
		toolBar.add(getAction(actionId));
		if (forceText)
		{
			ActionContributionItem aci = (ActionContributionItem)(toolBar.find(actionId));
			aci.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		}
	}

	/**
	 * Builds the Edit menu. The GroupMarker and named Separator entries (editStart, undo.ext,
	 * cut.ext, add.ext, find.ext, editEnd, additions) are insertion anchors for other
	 * contributions. Renaming or removing them can drop or move contributions placed relative to
	 * them.
	 */
	private MenuManager createEditMenu(IWorkbenchWindow window)
	{
		MenuManager menu = new MenuManager(Msg.Workbench_edit, "edit"); //$NON-NLS-1$ //$NON-NLS-2$

		// Add undo/redo tools
		menu.add(new GroupMarker("editStart")); //$NON-NLS-1$
		menu.add(getAction(ActionMaker.UNDO.getId()));
		menu.add(getAction(ActionMaker.REDO.getId()));
		menu.add(new GroupMarker("undo.ext")); //$NON-NLS-1$

		// Add cut copy paste
		menu.add(new Separator());
		menu.add(getAction(ActionMaker.CUT.getId()));
		menu.add(getAction(ActionMaker.COPY.getId()));
		menu.add(getAction(ActionMaker.PASTE.getId()));
		menu.add(new GroupMarker("cut.ext")); //$NON-NLS-1$

		// Add delete tools
		menu.add(new Separator());
		menu.add(getAction(ActionMaker.DELETE.getId()));
		menu.add(getAction(ActionFactory.SELECT_ALL.getId()));
		menu.add(new Separator());
		menu.add(new GroupMarker("add.ext")); //$NON-NLS-1$
		
		// Add find actions
	    menu.add(getAction(ActionFactory.FIND.getId()));
	    
		menu.add(new GroupMarker("find.ext")); //$NON-NLS-1$

		menu.add(new Separator());
		// The copy/move submenu lists the right-direction entries first, then a separator, then
		// the left-direction ones, each in its 0 and 1 variant.
		MenuManager subMenu = new MenuManager(UIMsg.CopyMoveAction_text, null, null);
		menu.add(subMenu);
		subMenu.add(getAction("copyRightMenu0"));
		subMenu.add(getAction("copyRightMenu1"));
		subMenu.add(getAction("moveRightMenu0"));
		subMenu.add(getAction("moveRightMenu1"));
		subMenu.add(new Separator());
		subMenu.add(getAction("copyLeftMenu0"));
		subMenu.add(getAction("copyLeftMenu1"));
		subMenu.add(getAction("moveLeftMenu0"));
		subMenu.add(getAction("moveLeftMenu1"));

		menu.add(getAction("mergeNonConflicts"));
		menu.add(new Separator());

		menu.add(new GroupMarker("editEnd")); //$NON-NLS-1$

		menu.add(new Separator("additions")); //$NON-NLS-1$

		menu.add(new Separator());

		// The action is wrapped in an ActionContributionItem instead of being added directly so
		// its visibility can be set. On macOS (OS.OSX) the item stays in the menu but is hidden.
		ActionContributionItem ciPrefs = new ActionContributionItem(getAction("openPrefs"));
		ciPrefs.setVisible(OS.OSX == false);
		menu.add(ciPrefs);
		menu.add(getAction("openDefaultPrefs"));
		return menu;
	}

	/**
	 * Builds the File menu in this order: file and folder comparison submenus, compare/cancel,
	 * swap, close, open/save, print, report, history, script, summary, and finally Quit.
	 */
	private MenuManager createFileMenu(IWorkbenchWindow window)
	{
		MenuManager menu = new MenuManager(Msg.Workbench_file, "file"); //$NON-NLS-1$ //$NON-NLS-2$
		// The icon is passed only when OS.OSX is false; on macOS the submenu has no image.
		MenuManager subMenu = new MenuManager(UIMsg.FileComparisonTopAction_text, OS.OSX ? null : ImageCache.getImageDescriptor(ImageConst.OPEN_SELECTED()), null);
		menu.add(subMenu);
		IAction action = getAction("compareFiles");
		subMenu.add(action);
		// With removeAllWhenShown set, JFace empties the submenu before each showing and then
		// notifies its menu listeners. The item added above is therefore only the initial content.
		// When the action is an IMenuListener2, it repopulates the submenu on every show.
		subMenu.setRemoveAllWhenShown(true);
		if (action instanceof IMenuListener2)
		{
			subMenu.addMenuListener((IMenuListener2)action);
		}

		// Same pattern as the file-comparison submenu, with the folder-comparison action acting as
		// the listener.
		subMenu = new MenuManager(UIMsg.FolderComparisonTopAction_text, OS.OSX ? null : ImageCache.getImageDescriptor(ImageConst.COMPARE_SELECTED_FOLDERS()), null);
		menu.add(subMenu);
		action = getAction("compareFolders");
		subMenu.add(action);
		subMenu.setRemoveAllWhenShown(true);
		if (action instanceof IMenuListener2)
		{
			subMenu.addMenuListener((IMenuListener2)action);
		}

		menu.add(new Separator());
		menu.add(getAction("compare"));
		menu.add(getAction("cancel"));

		menu.add(new Separator("additions")); //$NON-NLS-1$
		subMenu = new MenuManager(UIMsg.SwapTopAction_text, null, null);
		menu.add(subMenu);
		subMenu.add(getAction("swapMenu0"));
		subMenu.add(getAction("swapMenu1"));

		menu.add(new Separator());
		menu.add(getAction(ActionFactory.CLOSE.getId()));
		menu.add(getAction(ActionFactory.CLOSE_ALL.getId()));
		menu.add(new GroupMarker("close.ext")); //$NON-NLS-1$
		menu.add(new Separator());

		menu.add(getAction(ActionMaker.OPEN.getId()));
		menu.add(getAction(ActionMaker.OPEN_REMOTE.getId()));

		menu.add(getAction(ActionMaker.SAVE.getId()));
		menu.add(getAction(ActionMaker.SAVE_AS.getId()));
		menu.add(getAction(ActionMaker.SAVE_AS_REMOTE.getId()));
		menu.add(getAction(ActionFactory.SAVE_ALL.getId()));

		menu.add(new Separator());
		menu.add(getAction(ActionMaker.PRINT.getId()));
		menu.add(getAction("printPreview"));
		menu.add(getAction("pageSetup"));
		menu.add(new GroupMarker("print.ext")); //$NON-NLS-1$

		menu.add(new Separator());

		MenuManager reportSubMenu = new MenuManager("Report", null, null);
		menu.add(reportSubMenu);
		reportSubMenu.add(getAction("createReportHtml"));
		reportSubMenu.add(getAction("createReportPatch"));
		reportSubMenu.add(new Separator());
		reportSubMenu.add(getAction("createReportJson"));
		reportSubMenu.add(getAction("openReportJson"));

		menu.add(new Separator());

		MenuManager historySubMenu = new MenuManager("History", null, null);
		menu.add(historySubMenu);
		historySubMenu.add(getAction("organizeHistory"));
		historySubMenu.add(getAction("clearHistory"));
		historySubMenu.add(new Separator());
		historySubMenu.add(getAction("importHistory"));
		historySubMenu.add(getAction("exportHistory"));

		menu.add(new Separator());

		MenuManager scriptSubMenu = new MenuManager(UIMsg.ScriptTopAction_text, null, null);
		menu.add(scriptSubMenu);
		// A one-element array lets the anonymous listener store the openScript action found during
		// menuAboutToShow and reuse it in menuAboutToHide. A captured local must be effectively
		// final, but its element may change.
		IAction[] openScriptHolder = new IAction[1];
		// the script menu is rebuilt each time it is shown
		scriptSubMenu.addMenuListener(new IMenuListener2() {
			// Rebuilds the whole submenu on every show, in this order: Workflows, then new and
			// open script, the gallery, and run script. Workflows is a nested dynamic submenu when
			// the action is an IMenuListener2, a plain item otherwise, and is omitted when not
			// registered.
			@Override public void menuAboutToShow(IMenuManager manager)
			{
				IAction workflows = getAction("workflowsTB");
				if (workflows instanceof IMenuListener2)
				{
					MenuManager workflowsMenu = new MenuManager("Workflows", null, null);
					workflowsMenu.setRemoveAllWhenShown(true);
					workflowsMenu.addMenuListener((IMenuListener2) workflows);
					scriptSubMenu.add(workflowsMenu);
				}
				else
				{
					if (workflows != null)
						scriptSubMenu.add(workflows);
				}
				scriptSubMenu.add(new Separator());
				scriptSubMenu.add(getAction("newScript"));
				openScriptHolder[0] = getAction("openScript");
				scriptSubMenu.add(openScriptHolder[0]);
				// The open-script action receives the script submenu itself, so it can append its
				// own entries after its item. The matching hide call is forwarded in
				// menuAboutToHide.
				if (openScriptHolder[0] instanceof IMenuListener2)
				{
					((IMenuListener2)openScriptHolder[0]).menuAboutToShow(scriptSubMenu);
				}
				scriptSubMenu.add(new Separator());
				scriptSubMenu.add(getAction("scriptGallery"));
				scriptSubMenu.add(new Separator());
				scriptSubMenu.add(getAction(ActionMaker.RUN_SCRIPT.getId()));
			}

			// Forwards the hide only to the action stored at the last show. Before the first show
			// the holder element is null, so instanceof is false and nothing happens.
			@Override public void menuAboutToHide(IMenuManager manager)
			{
				if (openScriptHolder[0] instanceof IMenuListener2)
				{
					((IMenuListener2)openScriptHolder[0]).menuAboutToHide(scriptSubMenu);
				}
			}
		});
		// Makes JFace clear the submenu before each show, so the listener's additions do not pile
		// up when the menu is opened repeatedly.
		scriptSubMenu.setRemoveAllWhenShown(true);

		menu.add(new Separator());
		menu.add(new Separator());
		menu.add(getAction(ActionMaker.COMPARE_SUMMARY.getId()));

		menu.add(new Separator());
		menu.add(new Separator());

		// Quit is hidden on macOS in the same way as Preferences and About.
		ActionContributionItem ciQuit = new ActionContributionItem(getAction(ActionFactory.QUIT.getId()));
		ciQuit.setVisible(OS.OSX == false);
		menu.add(ciQuit);

		return menu;
	}

	/**
	 * Builds the Help menu. group.assist, group.updates, group.about and group.about.ext are
	 * insertion anchors for other contributions. The About item stays present but is hidden on
	 * macOS.
	 */
	private MenuManager createHelpMenu(IWorkbenchWindow window)
	{
		MenuManager menu = new MenuManager(Msg.Workbench_help, "help"); //$NON-NLS-1$
		menu.add(getAction("onlineHelp"));
		menu.add(new Separator());

		menu.add(getAction("purchase"));
		menu.add(getAction("installLicense"));

		menu.add(new Separator());
		menu.add(new GroupMarker("group.assist")); //$NON-NLS-1$
		menu.add(new Separator());

		menu.add(getAction("submitFeedback"));

		menu.add(new GroupMarker("group.updates")); //$NON-NLS-1$
		menu.add(new Separator());

		menu.add(getAction("dwOnline"));
		menu.add(getAction("norvabexOnline"));

		menu.add(new Separator("group.about"));
		ActionContributionItem aboutItem = new ActionContributionItem(getAction(ActionMaker.ABOUT.getId()));
		aboutItem.setVisible(OS.OSX == false);
		menu.add(aboutItem);
		
		menu.add(new GroupMarker("group.about.ext")); //$NON-NLS-1$
		return menu;
	}

	/**
	 * Builds the Navigate menu: delta stepping, conflict stepping, the named anchors, and the
	 * shortcuts submenu from addKeyboardShortcuts. It takes no window because none of its items
	 * needs one.
	 */
	private MenuManager createNavigateMenu()
	{
		MenuManager menu = new MenuManager(Msg.Workbench_navigate, "navigate"); //$NON-NLS-1$

		menu.add(new Separator());
		menu.add(getAction("nextDelta"));
		menu.add(getAction("previousDelta"));
		menu.add(new Separator());
		menu.add(getAction("nextConflict"));
		menu.add(getAction("previousConflict"));

		menu.add(new Separator());
		menu.add(new Separator("group.navigate.edit"));//$NON-NLS-1$
		
		menu.add(new Separator());
		menu.add(new Separator("history.group"));//$NON-NLS-1$
		menu.add(new Separator());

		addKeyboardShortcuts(menu);
		menu.add(new Separator());
		menu.add(new Separator("additions"));//$NON-NLS-1$
		menu.add(new Separator());
		return menu;
	}

	private MenuManager createWindowMenu(IWorkbenchWindow window)
	{
		MenuManager menu = new MenuManager(Msg.Workbench_window, "window"); //$NON-NLS-1$ //$NON-NLS-2$

		{
			// This entry is a command contribution, not an IAction. It names a command id that the
			// workbench resolves through its command handlers, so it is not looked up in the
			// actions registered by makeActions.
			CommandContributionItemParameter param = new CommandContributionItemParameter(window, "com.garmedor.product.application.welcome", "com.garmedor.ui.file.showWelcome", SWT.PUSH);
			param.label = Msg.Workbench_welcome;
			menu.add(new CommandContributionItem(param));
		}
		menu.add(new Separator("additions")); //$NON-NLS-1$
		menu.add(getAction("compare2WayVertical"));
		menu.add(getAction("compare3WayVertical"));

		menu.add(new Separator());
		menu.add(getAction("showConsole"));

		// Add all the currently opened top-level windows
		menu.add(ContributionItemFactory.OPEN_WINDOWS.create(window));
		return menu;
	}

	@Override
	public void dispose()
	{
		// dispose may be called more than once; every call after the first returns here without
		// touching super.dispose.
		if (disposed)
		{
			return;
		}

		disposed = true;
		super.dispose();
	}

	@Override
	protected void fillCoolBar(ICoolBarManager coolBar)
	{
		// When DwAppChrome is enabled, this method adds nothing to the cool bar. The items below
		// run left to right: launchers, compare/cancel, delta navigation, swap, copy/merge,
		// layout, optional workflows, then preferences.
		if (DwAppChrome.isEnabled())
			return;

		IToolBarManager toolBar = null;
		// createToolBarManager exists only on the provisional IActionBarConfigurer2 interface, so
		// the cast relies on the workbench's configurer implementing it.
		IActionBarConfigurer2 configurer = (IActionBarConfigurer2) getActionBarConfigurer();
		toolBar = configurer.createToolBarManager();
		addToolItem(toolBar, "compareFilesTB", !USE_LARGE_ICONS);
		addToolItem(toolBar, "compareFoldersTB", !USE_LARGE_ICONS);
		toolBar.add(new Spacer(true));
		addToolItem(toolBar, "compareTB", !USE_LARGE_ICONS);
		addToolItem(toolBar, "cancelTB", !USE_LARGE_ICONS);
		toolBar.add(new Spacer(true));
		addToolItem(toolBar, "nextDeltaTB", !USE_LARGE_ICONS);
		addToolItem(toolBar, "previousDeltaTB", !USE_LARGE_ICONS);
		toolBar.add(new Spacer(true));
		addToolItem(toolBar, "swapTB", !USE_LARGE_ICONS);
		toolBar.add(new Spacer(true));
		addToolItem(toolBar, "copyRightTB", !USE_LARGE_ICONS);
		addToolItem(toolBar, "mergeNonConflictsTB", !USE_LARGE_ICONS);
		addToolItem(toolBar, "copyLeftTB", !USE_LARGE_ICONS);

		toolBar.add(new Spacer(true));
		addToolItem(toolBar, "switchLayout", !USE_LARGE_ICONS);
		toolBar.add(new Separator());
		
		// The workflows item and its separator appear only when the debug flag or the system
		// property allows it.
		if (showDebugToolbarCommandItems())
		{
			addToolItem(toolBar, "workflowsTB", !USE_LARGE_ICONS);
			toolBar.add(new Separator());
		}

		addToolItem(toolBar, "selectedPrefs", !USE_LARGE_ICONS);

		addMainToolbarToCoolBar(coolBar, toolBar);
	}

	/**
	 * Puts the whole toolbar into the cool bar as a single ToolBarContributionItem with the id
	 * com.garmedor.ui.actionSet.
	 */
	private static void addMainToolbarToCoolBar(ICoolBarManager coolBar, IToolBarManager toolBar)
	{
		coolBar.add(new ToolBarContributionItem(toolBar, "com.garmedor.ui.actionSet"));
	}

	/**
	 * Every id except workflowsTB goes through actionOrDie, so any other unregistered action stops
	 * the build with a NullPointerException naming that id, while a missing workflows action is
	 * only logged. The right section is collected first in rightItems and attached last.
	 */
	public AppToolbarModel buildChromeToolbarModel()
	{
		List<AppToolbarNode> rightItems = new ArrayList<>();

		// The layout button becomes one unified dropdown whose menu offers the two vertical layout
		// actions.
		ToolbarActionMenuPresenter switchLayoutPresenter = new ToolbarActionMenuPresenter(
			new IAction[] { actionOrDie("compare2WayVertical"), actionOrDie("compare3WayVertical") });
		rightItems.add(AppToolbarModel.unifiedDropdown(actionOrDie("switchLayout"), switchLayoutPresenter));
		// Every divider here has a DIVIDER_FLANK_GAP_PX gap on each side, giving the
		// gap/divider/gap triple repeated throughout the model.
		rightItems.add(AppToolbarModel.gap(AppWindowToolbar.DIVIDER_FLANK_GAP_PX));
		rightItems.add(AppToolbarModel.divider());
		rightItems.add(AppToolbarModel.gap(AppWindowToolbar.DIVIDER_FLANK_GAP_PX));

		if (showDebugToolbarCommandItems())
		{
			IAction workflows = getAction("workflowsTB");
			if (workflows != null)
			{
				// An IMenuListener2 action gets a segmented dropdown whose menu is filled on
				// demand by ToolbarMenuListenerPresenter; any other action becomes a plain button.
				if (workflows instanceof IMenuListener2)
					rightItems.add(AppToolbarModel.segmentedDropdown(workflows, new ToolbarMenuListenerPresenter((IMenuListener2) workflows)));
				else
					rightItems.add(AppToolbarModel.action(workflows));
				rightItems.add(AppToolbarModel.gap(AppWindowToolbar.DIVIDER_FLANK_GAP_PX));
				rightItems.add(AppToolbarModel.divider());
				rightItems.add(AppToolbarModel.gap(AppWindowToolbar.DIVIDER_FLANK_GAP_PX));
			}
			else
			{
				LOG.error("Workflows toolbar action missing: workflowsTB \u2014 check makeActions() registration");
			}
		}

		IAction prefsAction = actionOrDie("selectedPrefs");
		// Preferences follows the same rule as workflows: a segmented dropdown for an
		// IMenuListener2, a plain button otherwise.
		if (prefsAction instanceof IMenuListener2)
			rightItems.add(AppToolbarModel.segmentedDropdown(prefsAction, new ToolbarMenuListenerPresenter((IMenuListener2) prefsAction)));
		else
			rightItems.add(AppToolbarModel.action(prefsAction));

		IAction compareFiles = actionOrDie("compareFilesTB");
		IAction compareFolders = actionOrDie("compareFoldersTB");
		AppToolbarModel.Builder builder = AppToolbarModel.builder();
		// The rich layout is used only when both launchers are DropdownMenuAction. If either is
		// not, both become plain buttons, and compareTB with its divider triple is left out of the
		// left section. Either way the section ends with a PRE_SPRING_GAP_PX gap.
		if (compareFiles instanceof DropdownMenuAction && compareFolders instanceof DropdownMenuAction)
		{
			builder.left(
				AppToolbarModel.segmentedDropdown(
					compareFiles,
					new ToolbarDropdownControlPresenter((DropdownMenuAction) compareFiles)
				),
				AppToolbarModel.gap(AppWindowToolbar.ITEM_GAP_PX),
				AppToolbarModel.segmentedDropdown(
					compareFolders,
					new ToolbarDropdownControlPresenter((DropdownMenuAction) compareFolders)
				),
				AppToolbarModel.gap(AppWindowToolbar.DIVIDER_FLANK_GAP_PX),
				AppToolbarModel.divider(),
				AppToolbarModel.gap(AppWindowToolbar.DIVIDER_FLANK_GAP_PX),
				AppToolbarModel.action(actionOrDie("compareTB")),
				AppToolbarModel.gap(AppWindowToolbar.PRE_SPRING_GAP_PX)
			);
		}
		else
		{
			builder.left(
				AppToolbarModel.action(compareFiles),
				AppToolbarModel.gap(AppWindowToolbar.ITEM_GAP_PX),
				AppToolbarModel.action(compareFolders),
				AppToolbarModel.gap(AppWindowToolbar.PRE_SPRING_GAP_PX)
			);
		}

		IAction swapAction = actionOrDie("swapTB");
		// Swap uses ToolbarMenuProviderPresenter when it is a DropdownMenuAction; otherwise it is
		// a plain button.
		AppToolbarNode swapNode = (swapAction instanceof DropdownMenuAction)
			? AppToolbarModel.segmentedDropdown(
				swapAction,
				new ToolbarMenuProviderPresenter((DropdownMenuAction) swapAction)
			)
			: AppToolbarModel.action(swapAction);

		// The center holds next/previous delta, swap, and copy right/left, separated by divider
		// triples. cancelTB and mergeNonConflictsTB, which the cool bar shows, have no node in
		// this model.
		return builder
			.center(
					AppToolbarModel.action(actionOrDie("nextDeltaTB")),
					AppToolbarModel.action(actionOrDie("previousDeltaTB")),
					AppToolbarModel.gap(AppWindowToolbar.DIVIDER_FLANK_GAP_PX),
					AppToolbarModel.divider(),
					AppToolbarModel.gap(AppWindowToolbar.DIVIDER_FLANK_GAP_PX),
					swapNode,
					AppToolbarModel.gap(AppWindowToolbar.DIVIDER_FLANK_GAP_PX),
					AppToolbarModel.divider(),
					AppToolbarModel.gap(AppWindowToolbar.DIVIDER_FLANK_GAP_PX),
					AppToolbarModel.action(actionOrDie("copyRightTB")),
					AppToolbarModel.action(actionOrDie("copyLeftTB"))
			)
			.right(rightItems.toArray(AppToolbarNode[]::new))
			.build();
	}

	private IAction actionOrDie(String actionId)
	{
		// Objects.requireNonNull throws a NullPointerException whose message is the id, so the
		// failure names the missing registration.
		return Objects.requireNonNull(getAction(actionId), actionId);
	}

	@Override
	protected void fillMenuBar(IMenuManager menu)
	{
		// Menus are appended as File, Edit, Navigate, Window, Help, and that is their order on the
		// menu bar. Every id they look up must already be registered, which holds because
		// ActionBarAdvisor calls makeActions before filling.
		super.fillMenuBar(menu);
		IWorkbenchWindow window = getActionBarConfigurer().getWindowConfigurer().getWindow();
		menu.add(createFileMenu(window));
		menu.add(createEditMenu(window));
		menu.add(createNavigateMenu());
		menu.add(createWindowMenu(window));
		menu.add(createHelpMenu(window));
	}

	/**
	 * Overridden only to widen access from protected to public for IActionAccessor callers. It
	 * returns null for an id that was never registered.
	 */
	@Override public IAction getAction(String actionId)
	{
		return super.getAction(actionId);
	}

	/**
	 * Creates and registers every action, each keyed by its id. isToolBarAction is false for the
	 * first group and then true for the toolbar group, so several classes, such as
	 * CompareFilesAction, are built twice. Their two instances need different ids, or register
	 * replaces the first in actionsClone and logs a duplicate warning.
	 */
	@Override protected void makeActions(final IWorkbenchWindow window)
	{
		// One resource bundle shared by every constructor below that takes one.
		ResourceBundle bundle = com.garmedor.Msg.constructedKeyBundle();

		boolean isToolBarAction = false;
		
		register(new CompareFilesAction(bundle, window, isToolBarAction));
		register(new CompareFoldersAction(bundle, window, isToolBarAction));
		register(new ShowConsoleAction(bundle, window));
		register(new OrganizeHistoryAction(window));
		register(new ClearHistoryAction(window));
		// Registered twice with opposite flags, as ExportImportAction is below. Each instance
		// needs its own id for both to stay reachable through getAction.
		register(new OpenScriptAction(window, false));
		register(new OpenScriptAction(window, true));
		register(new ScriptGalleryAction(window));
		register(new WorkflowsAction(bundle, window, true));
		register(new ExportImportAction(window, true));
		register(new ExportImportAction(window, false));

		register(new PrintAction(bundle, window));
		register(new PageSetupAction(bundle, window, this));
		register(new PrintPreviewAction(bundle, window, this));

		register(new CompareAction(bundle, window, isToolBarAction));
		register(new StopAction(bundle, window, isToolBarAction));
		register(ActionMaker.SWAP_MENU_0.create(window));
		register(ActionMaker.SWAP_MENU_1.create(window));

		register(ActionMaker.OPEN.create(window));
		register(ActionMaker.OPEN_MB.create(window));
		register(ActionMaker.OPEN_REMOTE.create(window));
		register(ActionMaker.OPEN_REMOTE_MB.create(window));
		register(ActionMaker.SAVE.create(window));
		register(ActionMaker.SAVE_AS.create(window));
		register(ActionMaker.SAVE_AS_REMOTE.create(window));
		register(ActionMaker.SAVE_ALL.create(window));

		register(new SwapAction(bundle, window, isToolBarAction));
		register(ActionMaker.NEXT_DIFF.create(window, isToolBarAction));
		register(ActionMaker.PREVIOUS_DIFF.create(window, isToolBarAction));

		register(ActionMaker.NEXT_CONFLICT.create(window, isToolBarAction));
		register(ActionMaker.PREVIOUS_CONFLICT.create(window, isToolBarAction));

		register(ActionMaker.RUN_SCRIPT.create(window));

		register(new OpenReportJsonAction(bundle, window));
		register(ActionMaker.CREATE_REPORT_HTML.create(window));
		register(ActionMaker.CREATE_REPORT_JSON.create(window));
		register(ActionMaker.CREATE_REPORT_PATCH.create(window));
		register(ActionMaker.COMPARE_SUMMARY.create(window));

		register(ActionMaker.UNDO.create(window));
		register(ActionMaker.REDO.create(window));
		register(ActionMaker.CUT.create(window));
		register(ActionMaker.COPY.create(window));
		register(ActionMaker.PASTE.create(window));
		register(ActionMaker.DELETE.create(window));

		register(ActionMaker.MERGE_NON_CONFLICTS.create(window, isToolBarAction));
		register(ActionMaker.COPY_LEFT_MENU_0.create(window));
		register(ActionMaker.COPY_LEFT_MENU_1.create(window));
		register(ActionMaker.COPY_RIGHT_MENU_0.create(window));
		register(ActionMaker.COPY_RIGHT_MENU_1.create(window));

		register(ActionMaker.MOVE_LEFT_MENU_0.create(window));
		register(ActionMaker.MOVE_LEFT_MENU_1.create(window));
		register(ActionMaker.MOVE_RIGHT_MENU_0.create(window));
		register(ActionMaker.MOVE_RIGHT_MENU_1.create(window));
		
		register(new OpenDefaultPrefsAction());
		register(new TogglePrefsAction(bundle, window));
		// From here on the same classes are built as toolbar variants, followed by the
		// workbench-standard actions.
		isToolBarAction = true;
		// toolbar actions
		register(new CompareFilesAction(bundle, window, isToolBarAction));
		register(new CompareFoldersAction(bundle, window, isToolBarAction));
		register(new CompareAction(bundle, window, isToolBarAction));
		register(new StopAction(bundle, window, isToolBarAction));
		register(new SwapAction(bundle, window, isToolBarAction));

		register(ActionMaker.NEXT_DIFF_TB.create(window, isToolBarAction));
		register(ActionMaker.PREVIOUS_DIFF_TB.create(window, isToolBarAction));
		register(ActionMaker.NEXT_CONFLICT_TB.create(window, isToolBarAction));
		register(ActionMaker.PREVIOUS_CONFLICT_TB.create(window, isToolBarAction));

		register(ActionMaker.MERGE_NON_CONFLICTS_TB.create(window, isToolBarAction));
		register(ActionMaker.COPY_LEFT_TB.create(window, isToolBarAction));
		register(ActionMaker.COPY_RIGHT_TB.create(window, isToolBarAction));

		register(ActionMaker.COPY_LEFT.create(window, isToolBarAction));
		register(ActionMaker.COPY_RIGHT.create(window, isToolBarAction));
		
		register(new SelectLayoutAction(bundle, window, this));
		register(ActionMaker.COMPARE_2_WAY_VERTICAL.create(window));
		register(ActionMaker.COMPARE_3_WAY_VERTICAL.create(window));
       
		register(ActionFactory.FIND.create(window));
		register(ActionFactory.CLOSE.create(window));
		register(new CloseAllAction(bundle, "CloseAllAction.", window));
		register(new OnlineHelpAction());
		register(new PurchaseAction());
		register(new DWOnlineAction());
		register(new NorvabexOnlineAction());
		register(new InstallLicenseAction(window));
		register(new SubmitFeedbackAction(window));
		register(new AboutAction(window));
		register(new OpenPrefsAction(window));

        register(ActionFactory.SELECT_ALL.create(window));
        register(ActionFactory.SHOW_VIEW_MENU.create(window));
        register(ActionFactory.SHOW_PART_PANE_MENU.create(window));
        register(ActionFactory.EDIT_ACTION_SETS.create(window));
        register(ActionFactory.SHOW_OPEN_EDITORS.create(window));
        register(ActionFactory.SHOW_WORKBOOK_EDITORS.create(window));
        register(ActionFactory.QUIT.create(window));
        register(ActionFactory.NEXT_EDITOR.create(window));
        register(ActionFactory.PREVIOUS_EDITOR.create(window));
        // linkCycleActionPair needs both actions of the pair, so each pair is linked right after
        // both halves are registered. The casts hold because ActionFactory.create returns an
        // IWorkbenchAction.
        ActionFactory.linkCycleActionPair(
                (ActionFactory.IWorkbenchAction) getAction(ActionFactory.NEXT_EDITOR.getId()),
                (ActionFactory.IWorkbenchAction) getAction(ActionFactory.PREVIOUS_EDITOR.getId()));
        register(ActionFactory.NEXT_PART.create(window));
        register(ActionFactory.PREVIOUS_PART.create(window));
        ActionFactory.linkCycleActionPair(
                (ActionFactory.IWorkbenchAction) getAction(ActionFactory.NEXT_PART.getId()),
                (ActionFactory.IWorkbenchAction) getAction(ActionFactory.PREVIOUS_PART.getId()));
        register(ActionFactory.ACTIVATE_EDITOR.create(window));


        register(ActionFactory.MAXIMIZE.create(window));
        register(ActionFactory.MINIMIZE.create(window));
        register(ActionFactory.SHOW_EDITOR.create(window));
        
       register(ActionMaker.HELP_SEARCH.create(window));
       register(ActionMaker.HELP_CONTENTS.create(window));
	}

	@Override
    protected void register(IAction action) {
		// The library's registration comes first; the action is then recorded in actionsClone
		// under the same id. A second action with an existing id replaces the earlier entry, and a
		// warning is logged.
		super.register(action);
		IAction old = actionsClone.put(action.getId(), action);
		if (old != null) {
			LOG.warn("Duplicated action " + action.getId() + "; old: " + old.getId());
		}
	}

	@Override
	protected void disposeActions() {
		super.disposeActions();
		// Emptied after the library disposes the registered actions, so a later updateActions call
		// finds nothing to walk.
		actionsClone.clear();
	}

	/**
	 * Refreshes the enabled and checked state of all registered actions.
	 */
	void updateActions() {
		for (IAction action : actionsClone.values()) {        	
			// IUpdate actions recompute their own state in update() and skip the generic handling
			// below. Any other action has its reported enabled value re-applied through
			// setEnabled.
			if (action instanceof IUpdate) {
				((IUpdate) action).update();
				continue;
			}

			action.setEnabled(action.isEnabled());
            // Only radio and check-box styles carry a checked state, so other styles fall outside
            // the switch. Both cases share one body through fall-through.
            switch (action.getStyle()) {
			case IAction.AS_RADIO_BUTTON:
			case IAction.AS_CHECK_BOX:
				action.setChecked(action.isChecked());
			}
		}
	}

}
