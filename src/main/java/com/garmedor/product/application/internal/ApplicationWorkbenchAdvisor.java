/*
 * Supplies the workbench setup for the application and sends out-of-memory failures to one dialog
 * wherever they surface. One advisor instance is created when the class loads, and that same load
 * installs a JVM-wide uncaught exception handler that asks the instance's handler first.
 * eventLoopException and the lazily built workbench error handler ask that handler before falling
 * back to standard handling. After startup the advisor installs script debugging, a shutdown veto
 * for running compares and syncs, the theme, the trim bar cleanup and the configured locale.
 */
package com.garmedor.product.application.internal;

import com.garmedor.LocaleUtil;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.interfaces.IExceptionHandler;
import com.garmedor.internal.script.ui.ScriptDebugUi;
import com.garmedor.structure.jobs.FolderCompareJobSupport;
import com.garmedor.structure.jobs.SyncJobSupport;
import com.garmedor.theme.ThemeBoss;
import com.garmedor.ui.UiUtil;
import com.norvabex.StringUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.statushandlers.AbstractStatusHandler;
import org.eclipse.ui.statushandlers.StatusAdapter;

/**
 * WorkbenchAdvisor for use in GarmeDor applications.
 *
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {
    /**
     * Created eagerly during class initialization, before the static block below runs, so the
     * uncaught exception handler always has an instance to ask.
     */
    private static final ApplicationWorkbenchAdvisor instance = new ApplicationWorkbenchAdvisor();
    /**
     * Built on the first call to getWorkbenchErrorHandler and reused after that.
     */
    private AbstractStatusHandler errHandler;

    public static ApplicationWorkbenchAdvisor getInstance() {
        return instance;
    }

    /** Exception handler for the garmedor application. */
    private final IExceptionHandler exHandler = new IExceptionHandler() {
        @Override
        public boolean handleException(Throwable t) {
            // Only the throwable itself and its immediate cause are checked, so an
            // OutOfMemoryError nested two levels deep is not caught here, and a null throwable
            // yields false. Returning true tells callers the error was shown and default handling
            // must be skipped.
            if(t instanceof OutOfMemoryError || t != null && t.getCause() instanceof OutOfMemoryError) { // SWT wraps what a runnable throws
                UiUtil.showOutOfMemoryError();
                return true;
            }
            else {
                return false;
            }
        }
    };

    static {
        /* Our own exception handler: handling 1st, calling default exception handler afterwards. */
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the JVM-wide default handler but keeps the previous one captured above. Threads
        // without their own handler therefore get the out-of-memory check first and then the
        // earlier behaviour.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                IExceptionHandler exHandler = ApplicationWorkbenchAdvisor.getInstance().getExceptionHandler();
                if (exHandler == null || !exHandler.handleException(e)) {
                    if (defaultUncaughtExceptionHandler != null) {
                        defaultUncaughtExceptionHandler.uncaughtException(t, e);
                    }
                    else { // what the JVM prints when no handler is installed
                        System.err.print("Exception in thread \"" + t.getName() + "\" ");
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Constructor for a new {@linkplain ApplicationWorkbenchAdvisor}.
     */
    protected ApplicationWorkbenchAdvisor() {
    }

    /**
     * Create the advisor for a workbench window.
     */
    @Override
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        return new ApplicationWorkbenchWindowAdvisor(configurer);
    }

    /**
     * Errors escaping the UI event loop take the same path: out-of-memory errors get the dialog,
     * and everything else goes to the standard workbench handling.
     */
    @Override
    public void eventLoopException(Throwable ex) {
        IExceptionHandler exHandler = getExceptionHandler();
        if (exHandler == null || !exHandler.handleException(ex)) {
            super.eventLoopException(ex);
        }
    }

    /**
     * Return the application exception handler.
     * 
     * @return the application exception handler 
     */
    public IExceptionHandler getExceptionHandler() {
        return exHandler;
    }

    /**
     * Return the ID of the initial perspective this application starts in.
     */
    @Override
    public String getInitialWindowPerspectiveId() {
        return "com.garmedor.product.application.garmeDorPerspective";
    }

    /**
     * Synchronized so that concurrent callers share one wrapper. If the workbench supplies no
     * handler, null is returned and the wrapper is tried again on the next call.
     */
    @Override
    public synchronized AbstractStatusHandler getWorkbenchErrorHandler() {
        if (errHandler == null) {
            AbstractStatusHandler superErrorHandler = super.getWorkbenchErrorHandler();
            if (superErrorHandler != null) {
                errHandler = new AbstractStatusHandlerProxy(superErrorHandler) {
                    @Override
                    public void handle(StatusAdapter statusAdapter, int style) {
                        IExceptionHandler exHandler = getExceptionHandler();
                        // The status may carry no exception; handleException then returns false
                        // and the status is handled normally.
                        Throwable throwable = statusAdapter.getStatus().getException();
                        if (exHandler == null || !exHandler.handleException(throwable)) {
                            super.handle(statusAdapter, style);
                        }
                    }
                };
            }
        }

        return errHandler;
    }

    @Override
    public void postStartup() {
        super.postStartup();
        ScriptDebugUi.get().install();

        // stop running compares and syncs before the workbench shuts down, asking the user unless forced
        PlatformUI.getWorkbench().addWorkbenchListener(new IWorkbenchListener() {
            // Returning false vetoes the shutdown. A forced shutdown cannot be vetoed, so running
            // jobs are cancelled without asking. With nothing running, shutdown goes ahead
            // silently.
            @Override
            public boolean preShutdown(IWorkbench workbench, boolean forced) {
                if (forced) {
                    FolderCompareJobSupport.cancelRunningFolderCompareJobs();
                    SyncJobSupport.cancelRunningSyncs();

                    return true;
                }
                else {
                    boolean hasCompares = FolderCompareJobSupport.hasRunningFolderCompareJobs();
                    boolean hasSyncs = SyncJobSupport.hasRunningSyncs();

                    if (!hasCompares && !hasSyncs) {
                        return true;
                    }

                    // Uses the active window's shell as the dialog parent and falls back to the
                    // display's active shell. The dialog is opened even if both are missing.
                    Shell shell = null;
                    if (workbench.getActiveWorkbenchWindow() != null)
                        shell = workbench.getActiveWorkbenchWindow().getShell();
                    if (shell == null || shell.isDisposed()) {
                        Display d = workbench.getDisplay();
                        if (d != null)
                            shell = d.getActiveShell();
                    }

                    // Index 0 is Cancel and index 1 is stop-and-quit, which is also the default
                    // button set by the last constructor argument.
                    String[] labels = new String[] {
                            IDialogConstants.CANCEL_LABEL,
                            Msg.Workbench_exitWithRunningComparisons_stopAndQuit };
                    MessageDialog dlg = new MessageDialog(shell, Msg.Workbench_exitWithRunningComparisons_title, null,
                            Msg.Workbench_exitWithRunningComparisons_message, MessageDialog.CONFIRM, labels, 1);
                    int answer = dlg.open();

                    // Only the stop-and-quit button lets shutdown continue. Cancel, or any other
                    // way of closing the dialog, keeps the workbench open with the jobs still
                    // running.
                    boolean stopAndQuit = answer == 1;
                    if (stopAndQuit) {
                        FolderCompareJobSupport.cancelRunningFolderCompareJobs();
                        SyncJobSupport.cancelRunningSyncs();
                    }
                    return stopAndQuit;
                }
            }

            @Override
            public void postShutdown(IWorkbench workbench) {
            }
        });

        /* must happen after workbench has been created */
        ThemeBoss.INSTANCE.initialize();
        ThemeBoss.INSTANCE.applyStoredOrSystemTheme();

        // remove quick access search from trim bar
        UiUtil.removeQuickAccessFromTrimBar();

        // set locale as configured in prefs
        applyDateFormattingLocale();
    }

    /**
     * Sets the locale from the global preferences, then fires a change event for the locale key
     * with a null old value, so listeners refresh even though the stored value has not changed.
     * Nothing is fired when the key is empty.
     */
    private void applyDateFormattingLocale() {
        IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
        LocaleUtil.applyLocaleFromPrefs(prefs);

        // also, fire a property change, to get components that rely on this to update themselves
        String current = prefs.getString(PrefKey.T_ENCODING_LOCALE.toString());
        if (!StringUtil.isEmpty(current)) {
            prefs.firePropertyChangeEvent(PrefKey.T_ENCODING_LOCALE.toString(), null, current);
        }
    }

    @Override
    public void initialize(IWorkbenchConfigurer configurer) {
        super.initialize(configurer);
        // With save and restore turned off, window layout is not kept at exit, so every start
        // builds its windows from the initial perspective.
        configurer.setSaveAndRestore(false);
    }
}
