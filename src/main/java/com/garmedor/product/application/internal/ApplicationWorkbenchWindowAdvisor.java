/*
 * Drives one Eclipse workbench window through the advisor lifecycle that Eclipse calls in order:
 * preWindowOpen, postWindowCreate, postWindowOpen, preWindowShellClose and dispose. Before
 * opening, it sizes the shell, hides bars and strips foreign action sets. After creation, it
 * restores saved state and keeps the shell on a monitor. After opening, it wires part, title,
 * tray, licence-check and update-check behaviour. Part listeners keep the editor area's visibility
 * in step with open parts and reopen the welcome editor when the window empties. The tray item and
 * the update-run flag are static, so every window of the running application shares them.
 */
package com.garmedor.product.application.internal;

import com.garmedor.Addon;
import com.garmedor.AddonInfoRegisterer;
import com.garmedor.AddonInfoUtil;
import com.garmedor.App;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IScriptDoc;
import com.garmedor.interfaces.IStateBoss;
import com.garmedor.script.Role;
import com.garmedor.structure.jobs.FolderCompareJobSupport;
import com.garmedor.structure.jobs.SyncJobSupport;
import com.garmedor.ui.AppWindowLayout;
import com.garmedor.ui.CompareEditor;
import com.garmedor.ui.CompareView;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.FileDnDProcessor;
import com.garmedor.ui.TrayItemHelper;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.WelcomeEditorInput;
import com.garmedor.update.UpdateService;
import com.norvabex.StringUtil;
import com.norvabex.dw.ui.chrome.AppToolbarStrip;
import com.norvabex.dw.ui.chrome.DwAppChrome;
import com.norvabex.interfaces.IMvcView;
import com.norvabex.io.FileInfo;
import com.norvabex.io.IFile;
import com.norvabex.jface.util.StatusLineUtil;
import com.norvabex.ui.dnd.IFileDropTarget;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartConstants;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PerspectiveAdapter;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.registry.ActionSetRegistry;
import org.eclipse.ui.internal.registry.IActionSetDescriptor;

/**
 * Serves as the file drop target of its window. dndProcessor is assigned only in postWindowCreate,
 * so dropped and dropTargetListener need that step to have run first.
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor implements IFileDropTarget {

	/**
	 * One-element array that is both lock and flag. Every shell gets this same instance unless its
	 * data key already holds another array, so once one window has started a check, no other
	 * window starts one.
	 */
	private static final boolean[] checkForUpdatesIsRun = new boolean[1];

	private static final Logger LOG = LoggerFactory
			.getLogger(ApplicationWorkbenchWindowAdvisor.class);
	/**
	 * Created at most once by installTrayItem across all windows, and disposed by dispose when
	 * fewer than two windows remain.
	 */
	private static TrayItem trayItem = null;

	/**
	 * When true, a tray item is installed and closing the last window hides its shell instead of
	 * closing it.
	 */
	private static boolean USE_SYSTEM_TRAY = false;

	private FileDnDProcessor dndProcessor;
	/**
	 * Page and part seen by the last updateTitle run; the part carries onPartProp, so only one
	 * part at a time is watched.
	 */
	private IWorkbenchPage lastActivePage;

	private IWorkbenchPart lastActivePart;
	/**
	 * Part title last used by constructTitle; onPartProp compares against it to skip title
	 * rebuilds when the title did not change.
	 */
	private String lastPartTitle = "";

	/**
	 * Added to the active page in postWindowOpen and removed in preWindowShellClose. Reports
	 * activation and closing to the view and script bosses, keeps the editor area's visibility in
	 * step, and reopens the welcome editor when the window empties.
	 */
	private final IPartListener2 onPart = new IPartListener2() {

		private void updateStatusLineForPart(IWorkbenchPart part) {

			if (part != null) {

				// Only parts that adapt to DeltaView are touched. Their comparison summary is
				// refreshed, then the action bars of the view or editor site are refreshed so the
				// status line shows it.
				DeltaView dView = part.getAdapter(DeltaView.class);
				if (dView != null) {
					dView.controller().updateComparisonSummary();
					IActionBars bars = null;
					if (part instanceof IViewPart) {
						bars = ((IViewPart) part).getViewSite().getActionBars();
					} else if (part instanceof IEditorPart) {
						bars = ((IEditorPart) part).getEditorSite().getActionBars();
					}
					if (bars != null)
						bars.updateActionBars();
				}
			}
		}

		private IWorkbenchPage getActivePage() {

			IWorkbenchWindow window = getWindowConfigurer().getWindow();
			// Null when the window or its active page is missing; every caller returns early then.
			return (window != null) ? window.getActivePage() : null;
		}

		public void partActivated(IWorkbenchPartReference partRef) {
			/*
			 * Inform the viewboss of the active part; the status line update is deferred a few milliseconds
			 * and then uses the window's active page and part.
			 */
			IWorkbenchPart part = partRef.getPart(false);
			App.instance().viewBoss().setActiveWorkbenchPart(part);

			// getCurrent is null off the UI thread, and then no deferred update is scheduled. The
			// 40 ms task reads the window's active part when it runs, not partRef, so a quick
			// series of activations ends with an update for whichever part is active last.
			Display display = Display.getCurrent();
			if (display != null && !display.isDisposed())
				display.timerExec(40, () -> {

					final IWorkbenchPage page = getActivePage();
					final IWorkbenchPart p = (page != null) ? page.getActivePart() : null;
					if (p != null)
						updateStatusLineForPart(p);

					// Flush any pending update.
					UpdateService.get().flushPendingUpdateIfAny();

				});
		}

		// Same handling as partActivated, for a part raised to the top of its stack.
		public void partBroughtToTop(IWorkbenchPartReference partRef) {
			/*
			 * Inform the viewboss of the active part; the status line update is deferred a few milliseconds
			 * and then uses the window's active page and part.
			 */
			IWorkbenchPart part = partRef.getPart(false);
			App.instance().viewBoss().setActiveWorkbenchPart(part);

			Display display = Display.getCurrent();
			if (display != null && !display.isDisposed())
				display.timerExec(40, () -> {

					final IWorkbenchPage page = getActivePage();
					final IWorkbenchPart p = (page != null) ? page.getActivePart() : null;
					if (p != null)
						updateStatusLineForPart(p);

					// Flush any pending update.
					UpdateService.get().flushPendingUpdateIfAny();

				});
		}

		public void partClosed(IWorkbenchPartReference partRef) {

			IWorkbenchPage page = getActivePage();
			if (page == null)
				return;

			// Closing the last editor hides the editor area.
			if ((partRef instanceof IEditorReference) && (page.getEditorReferences().length == 0))
				page.setEditorAreaVisible(false);

			// getPart(false) does not create the part, so the bosses may receive null for a part
			// that was never instantiated.
			IWorkbenchPart part = partRef.getPart(false);

			App.instance().viewBoss().partClosed(part);
			App.instance().scriptBoss().partClosed(part);

			if (page.getActivePart() == null) {
				// no active part left, hide the editor area
				page.setEditorAreaVisible(false);
			}

			// Also hidden when a view, not an editor, is active.
			if ((page.getActiveEditor() == null) && (page.getActivePart() != null)) {
				// no active editor, hide the editor area
				page.setEditorAreaVisible(false);
			}

			// Evaluate empty-window state after close. If no editors/views remain and the welcome
			// pref is enabled, open the welcome editor. If only this welcome editor is being closed, skip.
			final boolean closedPartWasWelcome = (partRef instanceof IEditorReference)
					&& "com.garmedor.ui.WelcomeEditor".equals(partRef.getId());
			Display.getCurrent().asyncExec(
					() -> {
						if (page == null || page.getWorkbenchWindow() == null)
							return;
						if (closedPartWasWelcome)
							return; // don't reopen immediately when the user closed the welcome editor
						// Example: closing the last view with no editors open, and the
						// startup-welcome preference on, shows the editor area and opens the
						// welcome editor; if the preference is off, the window stays empty.
						if (page.getEditorReferences().length <= 0
								&& page.getViewReferences().length <= 0) {
							if (!PrefUtil.getGlobalPrefs().getBoolean(PrefKey.C_SHOW_WELCOME_ON_STARTUP.toString()))
								return;
							try {
								// Shown first because the steps above may just have hidden the
								// editor area.
								page.setEditorAreaVisible(true);
								page.openEditor(WelcomeEditorInput.INSTANCE,
										"com.garmedor.ui.WelcomeEditor");
							} catch (PartInitException ex) {
								LOG.error("Failed to open Welcome when window became empty", ex);
							}
						}
					});
		}

		public void partDeactivated(IWorkbenchPartReference partRef) {
		}

		public void partHidden(IWorkbenchPartReference partRef) {
		}

		public void partInputChanged(IWorkbenchPartReference partRef) {
		}

		public void partOpened(IWorkbenchPartReference partRef) {

			IWorkbenchPage page = getActivePage();
			if (page == null)
				return;

			IWorkbenchPart part = partRef.getPart(false);

			// Only has an effect on macOS.
			showUnifiedToolBar(true); // it may have been hidden earlier

			// Example: opening an editor while the area is hidden makes it visible; opening a view
			// with no active editor hides it.
			if ((part instanceof IViewPart) && (page.getActiveEditor() == null))
				page.setEditorAreaVisible(false); // view opened with no active editor
			else if (!page.isEditorAreaVisible())
				page.setEditorAreaVisible(true);
		}

		public void partVisible(IWorkbenchPartReference partRef) {
		}
	};

	/**
	 * Attached to lastActivePart by updateTitle. Only a title-property change whose new title
	 * differs from lastPartTitle rebuilds the shell title.
	 */
	private final IPropertyListener onPartProp = (Object source, int propId) -> {

		if (propId == IWorkbenchPartConstants.PROP_TITLE && lastActivePart != null) {
			String newTitle = lastActivePart.getTitle();
			if (!lastPartTitle.equals(newTitle))
				internalUpdateTitle();
		}
	};

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {

		super(configurer);
		// DropTargetAdapter's methods do nothing, so the editor area listener itself handles no
		// drops.
		configurer.configureEditorAreaDropListener(new DropTargetAdapter());
	}

	public boolean accepts(FileInfo fileInfo) {

		// Every dropped file is accepted.
		return true;
	}

	private void activateWindow(IWorkbenchWindow window) {

		Shell shell = window.getShell();
		shell.open();
		// open shows the shell; a minimized shell is then restored before forceActive.
		if (shell.getMinimized())
			shell.setMinimized(false);
		shell.forceActive();
	}

	// Re-applies activation to the shell a few times shortly afterwards.
	private void scheduleDeferredActivation(final Shell shell) {
		// Null or disposed shells are ignored.
		if (shell == null || shell.isDisposed())
			return;
		final Display display = shell.getDisplay();
		Runnable activate = () -> {
			// Each run checks disposal again, because the shell or display may be gone by the time
			// a timer fires.
			if (shell.isDisposed() || display.isDisposed())
				return;
			shell.forceActive();
			shell.setFocus();
		};
		// Immediate async + a few timed attempts
		display.asyncExec(activate);
		// Six attempts in all: one as soon as possible, then at 100, 300, 500, 1000 and 2000 ms.
		final int[] delaysMs = new int[]{100, 300, 500, 1000, 2000};
		for (int delay : delaysMs)
			display.timerExec(delay, activate);
	}

	private void beginCheckForUpdates(final IWorkbenchWindow window) {

		// Nothing happens when the check-for-updates preference is off.
		if (!PrefUtil.getPrefStore().getBoolean(PrefKey.C_CHECK_FOR_UPDATES.toString()))
			return;

		Shell shell = window.getShell();
		// The run flag is kept in the shell's data so the check is started only once.
		String key = UiUtil.CHECK_FOR_UPDATES_IS_RUN_KEY;
		boolean[] checkForUpdatesIsRun = (boolean[]) shell.getData(key);
		if (checkForUpdatesIsRun == null) {
			checkForUpdatesIsRun = ApplicationWorkbenchWindowAdvisor.checkForUpdatesIsRun;
			shell.setData(key, checkForUpdatesIsRun);
		}
		// The flag is set only after checkForUpdates(false) returns. A RuntimeException leaves it
		// false, so a later call can try again.
		synchronized (checkForUpdatesIsRun) {
			if (!checkForUpdatesIsRun[0])
				try {
					UpdateService.get().checkForUpdates(false);
					checkForUpdatesIsRun[0] = true;
				} catch (RuntimeException ex) {
					checkForUpdatesIsRun[0] = false;
					LOG.error("Automatic check for updates could not be started", ex);
				}
		}
	}

	private void checkForUpdates() {

		final IWorkbenchWindow window = getWindowConfigurer().getWindow();
		final Shell shell = window.getShell();
		// Waits 5000 ms after the window opens and skips the check if the shell has been disposed
		// meanwhile.
		shell.getDisplay().timerExec(5000, new Runnable() {
			public void run() {

				if (!shell.isDisposed())
					beginCheckForUpdates(window);
			}
		});
	}

	/**
	 * Builds the shell title. It starts from the product name, or empty text when there is no
	 * product. If the active part has a non-empty tooltip, the part title is bound with the
	 * product name into the title message: compare editors and views give their full title, other
	 * parts give getTitle. An IMvcView instead returns its model name alone and leaves
	 * lastPartTitle unchanged. Example: part title a.txt and product P yield the message with
	 * a.txt as {0} and P as {1}; without a tooltip, the result is just P.
	 */
	private String constructTitle() {

		IWorkbenchPage currentPage = getWindowConfigurer().getWindow().getActivePage();

		IWorkbenchPart activePart = null;
		if (currentPage != null)
			activePart = currentPage.getActivePart();

		String title = "";
		IProduct product = Platform.getProduct();
		if (product != null)
			title = StringUtil.makeSafe(product.getName());

		if (currentPage != null && activePart != null && !StringUtil.isEmpty(activePart.getTitleToolTip())) {

			if (activePart instanceof CompareEditor)
				lastPartTitle = ((CompareEditor) activePart).getFullTitle();
			else if (activePart instanceof CompareView)
				lastPartTitle = ((CompareView) activePart).getFullTitle();
			else if (activePart instanceof IMvcView)
				return ((IMvcView) activePart).model().getName(); // we are done here
			else
				lastPartTitle = activePart.getTitle();
			return NLS.bind(Msg.WorkbenchWindow_shellTitle, lastPartTitle, title);
		}
		return title;
	}

	public Control control() {
		// The shell is the control that receives file drops.
		return getWindowConfigurer().getWindow().getShell();
	}

	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {

		return new ApplicationActionBarAdvisor(configurer);
	}

	public void dispose() {

		// Disposed only when this is the last remaining window.
		if (trayItem != null && PlatformUI.getWorkbench().getWorkbenchWindowCount() < 2)
			trayItem.dispose();
	}

	public void dropped(DropTargetEvent event) {

		// No files means no action. Otherwise the files are mapped to roles and opened together in
		// one new document view.
		List<IFile> files = dndProcessor.getDroppedFiles(event);
		if (!files.isEmpty()) {
			Map<Role, UriInfo> uriInfos = FileDnDProcessor.uriInfosFromFiles(files);
			App.instance().viewBoss().createDocView(uriInfos,
					null,
					null,
					false,
					null,
					true,
					true);
		}
	}

	public DropTargetListener dropTargetListener() {
		return dndProcessor.dropTargetListener();
	}

	/**
	 * Called from preWindowOpen. Page, perspective and part events all funnel into updateTitle,
	 * which does nothing when the active page and part are unchanged.
	 */
	private void installTitleUpdateListeners(IWorkbenchWindowConfigurer configurer) {

		final IWorkbenchWindow window = configurer.getWindow();

		window.addPageListener(new IPageListener() {

			public void pageActivated(IWorkbenchPage page) {
				updateTitle();
			}

			public void pageClosed(IWorkbenchPage page) {
				updateTitle();
			}

			public void pageOpened(IWorkbenchPage page) {
				// ignore
			}
		});

		window.addPerspectiveListener(new PerspectiveAdapter() {

			public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
				updateTitle();
			}

			public void perspectiveDeactivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
				updateTitle();
			}

			public void perspectiveSavedAs(IWorkbenchPage page, IPerspectiveDescriptor oldPerspective,
			                               IPerspectiveDescriptor newPerspective) {
				updateTitle();
			}
		});

		window.getPartService().addPartListener(new IPartListener2() {

			public void partActivated(IWorkbenchPartReference ref) {
				updateTitle();
			}

			public void partBroughtToTop(IWorkbenchPartReference ref) {
				updateTitle();
			}

			public void partClosed(IWorkbenchPartReference ref) {
				updateTitle();
			}

			public void partDeactivated(IWorkbenchPartReference ref) {
			}

			public void partHidden(IWorkbenchPartReference ref) {
			}

			public void partInputChanged(IWorkbenchPartReference ref) {
			}

			public void partOpened(IWorkbenchPartReference ref) {
			}

			public void partVisible(IWorkbenchPartReference ref) {
			}
		});
	}

	private void installTrayItem(final IWorkbenchWindow window) {

		// Returns unless tray use is enabled and no tray item exists yet, so at most one item
		// exists for all windows.
		if (!USE_SYSTEM_TRAY || trayItem != null)
			return;

		final Shell shell = window.getShell();

		trayItem = TrayItemHelper.createTrayItem(shell);
		// The helper may return null, and then no tray behaviour is added.
		if (trayItem != null) {

			trayItem.setToolTipText("GarmeDor");

			/* Action that opens and activates the active workbench window */
			final Action openAction = new Action() {

				@Override
				public String getText() {

					return "Open GarmeDor";
				}

				@Override
				public void run() {

					// Activates whichever workbench window is active, not necessarily the window
					// that created the tray item.
					activateWindow(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
				}
			};

			/* Make the action the default selection action and respond to selections */
			trayItem.addListener(SWT.DefaultSelection, new Listener() {

				public void handleEvent(Event event) {

					openAction.run();
				}
			});

			/* Listen for Menu Detect and display the menu */
			trayItem.addListener(SWT.MenuDetect, new Listener() {

				public void handleEvent(Event event) {

					// A new menu manager and menu are built on every menu request.
					MenuManager trayMenu = new MenuManager();
					Menu menu = trayMenu.createContextMenu(shell);
					trayMenu.add(openAction);
					trayMenu.add(ActionFactory.QUIT.create(window));

					/* make the menu visible */
					menu.setVisible(true);
				}
			});
		}
	}

	private void internalUpdateTitle() {

		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();

		String oldTitle = configurer.getTitle();
		String newTitle = constructTitle();
		// The title is set only when it changes, avoiding redundant shell updates.
		if (!newTitle.equals(oldTitle))
			configurer.setTitle(newTitle);
	}

	/**
	 * Overridden to do nothing, so the workbench shows no intro; the welcome editor is opened from
	 * partClosed instead.
	 */
	public void openIntro() {
		// intentionally empty
	}

	public void postWindowCreate() {

		final IWorkbenchWindow window = getWindowConfigurer().getWindow();

		// A count of one or less means this is the first window.
		boolean firstWindow = PlatformUI.getWorkbench().getWorkbenchWindowCount() <= 1;

		if (firstWindow) {

			/*
			 * For the first window, state loading is deferred until the shell exists, then the resource
			 * arguments are opened.
			 */
			window.getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {

					if (window.getShell() == null || window.getShell().isDisposed())
						return;

					IStateBoss stateBoss = App.instance().stateBoss();
					stateBoss.loadState(window, () -> {
						PrefUtil.cleanupPrefPages();
						Application.getInstance().openResources(Application.getResourceArgs());
					});
				}
			});
		} else {
			IStateBoss stateBoss = App.instance().stateBoss();
			stateBoss.loadState(window);
			PrefUtil.cleanupPrefPages();
		}

		window.getShell().forceActive();

		// Install our drop target listener
		dndProcessor = new FileDnDProcessor(this);

		Shell shell = window.getShell(); // make sure application window is not located at off-screen coordinates

		Point location = shell.getLocation();
		// Offset is 20 on macOS; elsewhere it is half the shell's trim height, the bounds height
		// minus the client-area height.
		int offset = OS.OSX ? 20 : (shell.getBounds().height - shell.getClientArea().height) / 2;
		location.x += offset;
		location.y += offset;
		Display display = shell.getDisplay();
		final Point size = shell.getSize();
		Monitor[] monitors = display.getMonitors();
		for (Monitor monitor : monitors) {
			if (monitor.getBounds().contains(location)) {
				Rectangle bounds = monitor.getClientArea();
				// Example: client area 0,0 1920x1040, size 1536x864, shifted location (615,315)
				// with offset 15. Since 615 > 1920 - 1536 = 384, the location resets to (15,15).
				// If no monitor contains the point, only the shift applies.
				if (Math.max(location.x, bounds.x) > bounds.x + bounds.width - size.x
				    || Math.max(location.y, bounds.y) > bounds.y + bounds.height - size.y) {
					location.x = bounds.x + offset;
					location.y = bounds.y + offset;
				}
				break;
			}
		}
		shell.setLocation(location);

		PrefUtil.cleanupPrefPages();
	}

	@Override
	public void postWindowOpen() {

		try {
			// Every step sits inside a Throwable catch, so a failure is logged instead of aborting
			// the window open, and the steps after it are skipped.
			super.postWindowOpen();

			final IWorkbenchWindow window = getWindowConfigurer().getWindow();
			Shell shell = window.getShell();

			final AppWindowLayout appLayout = App.instance().stateBoss().appWindowLayout();
			if (appLayout.maximized)
				shell.setMaximized(true);
			if (appLayout.minimized)
				shell.setMinimized(true);
			if (appLayout.fullScreen)
				shell.setFullScreen(true);
			// Bounds are recorded only in normal state, so the saved bounds stay the restorable
			// size rather than the maximized or full-screen size.
			shell.addControlListener(new ControlListener() {

				public void controlMoved(ControlEvent e) {

					if (!shell.getMaximized() && !shell.getMinimized() && !shell.getFullScreen())
						appLayout.setAppWindowBounds(shell.getBounds());
				}

				public void controlResized(ControlEvent e) {

					controlMoved(e);
				}
			});

			installTrayItem(window);

			window.getActivePage().addPartListener(onPart);

			if (window != PlatformUI.getWorkbench().getActiveWorkbenchWindow())
				activateWindow(window);

			String scriptFile = Application.getScriptArg();
			Addon.Edition edition = AddonInfoUtil.addonInfo().edition();
			// A script argument wins over resource arguments unless the edition is STANDARD; the
			// opened script runs at once.
			if (!scriptFile.isEmpty() && edition != Addon.Edition.STANDARD) {
				IScriptDoc sDoc = App.instance().scriptBoss().openScript(scriptFile, true);
				sDoc.runScript();
			} else {
				List<String> args = Application.getResourceArgs();
				/*
				 * The first window opens the args after its state has been loaded (see postWindowCreate()),
				 * further windows open them here.
				 */
				if (PlatformUI.getWorkbench().getWorkbenchWindowCount() > 1)
					Application.getInstance().openResources(args);
			}

			AddonInfoRegisterer.instance().processRegistrationQueueOnStartup();

			raiseTheBar();
			showRemainingTrialDays();

			shell.forceActive();
			// In development mode on macOS, re-apply activation a few times shortly after open.
			if (OS.COCOA && Platform.inDevelopmentMode())
				scheduleDeferredActivation(shell);

			ApplicationActionBarAdvisor actionAdvisor = (ApplicationActionBarAdvisor) UiUtil.actionAdvisor();
			// The advisor may be null, and then neither action updates nor the chrome toolbar
			// happen.
			if (actionAdvisor != null)
				actionAdvisor.updateActions();

			if (DwAppChrome.isEnabled() && actionAdvisor != null)
				AppToolbarStrip.install(window, actionAdvisor.buildChromeToolbarModel());

			checkForUpdates();
		} catch (Throwable ex) {
			LOG.error("Couldn't post-open main window: ", ex);
		}
	}

	@Override
	public void preWindowOpen() {

		try {
			super.preWindowOpen();

			IWorkbenchWindowConfigurer configurer = getWindowConfigurer();

			configurer.setShowProgressIndicator(false);
			configurer.setShowPerspectiveBar(false);
			if (DwAppChrome.isEnabled())
				configurer.setShowCoolBar(false);
			else
				configurer.setShowCoolBar(true);

			Display display = Display.getDefault();
			Rectangle screenSize = display.getPrimaryMonitor().getBounds();
			// Example: a 2560x1440 primary monitor gives an initial size of 2048x1152; the int
			// cast truncates fractions.
			int width = (int) (screenSize.width * 0.8);
			int height = (int) (screenSize.height * 0.8);
			configurer.setInitialSize(new Point(width, height));

			installTitleUpdateListeners(configurer);

			removeActions();
		} catch (Throwable ex) {
			LOG.error("Couldn't pre-open main window: ", ex);
		}
	}

	public boolean preWindowShellClose() {

		IWorkbenchWindow window = getWindowConfigurer().getWindow();
		// State is saved before anything else, even if the close is then cancelled.
		App.instance().stateBoss().saveState();
		// false keeps the window open. With the tray in use, the last window is hidden, not
		// closed. While folder-compare or sync jobs run, the method returns true early without
		// removing the listener or closing editors.
		if (!App.instance().docBoss().saveEditors(window))
			return false; // save was canceled, GarmeDor stays around
		else if (USE_SYSTEM_TRAY && PlatformUI.getWorkbench().getWorkbenchWindowCount() < 2) {
			window.getShell().setVisible(false);
			return false;
		} else if (FolderCompareJobSupport.hasRunningFolderCompareJobs() || SyncJobSupport.hasRunningSyncs())
			return true; // the quit confirmation still asks and may keep the window: its views stay
		window.getActivePage().removePartListener(onPart);
		UiUtil.closeAllEditors(false);
		UiUtil.removePlaceholders(CompareView.ID);
		return true;
	}

	/**
	 * Periodically validates the addon info; stops the application if validation fails.
	 */
	private void raiseTheBar() {

		final Display display = getWindowConfigurer().getWindow().getShell().getDisplay();
		// One-element array so the runnable can schedule itself again.
		final Runnable[] runnable = new Runnable[1];
		Listener inactivityListener = new Listener() {
			public void handleEvent(Event event) {
				// SWT replaces the pending timer when the same runnable is scheduled again, so
				// each mouse move or key press pushes the check back; it runs once input has
				// paused for 28999 ms.
				display.timerExec(28999, runnable[0]); // re-check later
			}
		};

		runnable[0] = () -> {

			// Failed validation stops the application. A trial edition is re-checked after 289990
			// ms; any other edition removes both filters, ending the input-driven checks.
			if (!AddonInfoUtil.validate())
				Application.getInstance().stop();
			else if (AddonInfoUtil.addonInfo().edition() == Addon.Edition.TRIAL)
				display.timerExec(289990, runnable[0]); // re-check later
			else {
				display.removeFilter(SWT.MouseMove, inactivityListener);
				display.removeFilter(SWT.KeyDown, inactivityListener);
			}
		};
		display.addFilter(SWT.MouseMove, inactivityListener);
		display.addFilter(SWT.KeyDown, inactivityListener);
		display.timerExec(28999, runnable[0]); // check later
	}

	private void removeActions() {

		/*
		 * Remove action sets from the eclipse default workbench that don't belong to GarmeDor
		 */

		ActionSetRegistry registry = WorkbenchPlugin.getDefault().getActionSetRegistry();
		for (IActionSetDescriptor eclipseSet : registry.getActionSets()) {
			// Sets whose id lacks the application's own package prefix are removed from the
			// registry.
			if (!eclipseSet.getId().startsWith("com.garmedor")) {
				registry.removeExtension(eclipseSet.getConfigurationElement().getDeclaringExtension(), new Object[]{eclipseSet});
			}
		}
	}

	private void showRemainingTrialDays() {

		int remainingDays = AddonInfoUtil.remainingDays();
		// A negative count shows nothing; zero or more shows a timed reminder on the status line.
		if (remainingDays >= 0)
			StatusLineUtil.setTimedMessage(getWindowConfigurer().getActionBarConfigurer().getStatusLineManager(),
			                               AddonInfoUtil.constructReminderMessage());
	}

	public void showUnifiedToolBar(boolean show) {

		if (OS.COCOA) { // shows or hides the window's toolbar on macOS
			IWorkbenchWindow window = getWindowConfigurer().getWindow();
			// Only on macOS, and only when the window is an ApplicationWindow.
			if (window instanceof ApplicationWindow)
				((ApplicationWindow) window).getToolBarManager().getControl().setVisible(show);
		}
	}

	private void updateTitle() {

		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		IWorkbenchPage activePage = configurer.getWindow().getActivePage();

		IWorkbenchPart activePart = null;
		if (activePage != null)
			activePart = activePage.getActivePart();

		if (activePart == lastActivePart && activePage == lastActivePage)
			return;

		// The property listener moves from the old active part to the new one, so title changes
		// are tracked only for the current part.
		if (lastActivePart != null)
			lastActivePart.removePropertyListener(onPartProp);

		lastActivePart = activePart;
		lastActivePage = activePage;

		if (activePart != null)
			activePart.addPropertyListener(onPartProp);

		internalUpdateTitle();
	}
}
