/*
 * Starts the desktop compare application as an Eclipse RCP entry point and opens its documents.
 * start() checks for a running instance via LaunchAdvisor and, unless -mi is given, forwards the
 * resource arguments to it and exits; otherwise it creates the display, installs key and mouse
 * filters, runs the workbench, and maps the workbench return code to an exit code. openResources
 * does one of three things: opens sessions named in the arguments, opens command-line documents,
 * or restores the most recently used documents one per UI turn, quarantining any that fail or run
 * too long. After restoring, it hides empty views and closes placeholder editor tabs. The static
 * argument helpers all read Platform.getApplicationArgs(); getResourceArgs also sets the shared
 * noMru flag, which openResources reads later.
 */
package com.garmedor.product.application.internal;

import com.garmedor.AddonInfoUtil;
import com.garmedor.App;
import com.garmedor.IPersistable;
import com.garmedor.Pre;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.RestoreAudit;
import com.garmedor.RestoreQuarantine;
import com.garmedor.StateBoss;
import com.garmedor.UriInfo;
import com.garmedor.UriInfoUtil;
import com.garmedor.interfaces.IApp;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDocBoss;
import com.garmedor.interfaces.IScriptBoss;
import com.garmedor.interfaces.IScriptDoc;
import com.garmedor.interfaces.IViewBoss;
import com.garmedor.script.Role;
import com.garmedor.ui.AppWindowLayout;
import com.garmedor.ui.CompareView;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.MacDialogKeyboardSemantics;
import com.garmedor.ui.MenuCombo;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.WelcomeEditorInput;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;
import com.norvabex.io.FileUtil;
import com.norvabex.io.IO;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.ui.swt.KeyUtil;
import com.norvabex.ui.swt.Win32MouseWheelFilter;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings({"restriction"})
public class Application implements IApplication
{
  // Every argument constant is lowercase because the helpers lowercase each argument before
  // comparing prefixes, so a new constant with capitals would never match.
  public static final String ARG_MERGED = "-merged=";
  private static final String ARG_MI = "-mi";
  public static final String ARG_NO_MRU = "-nomru";
  // Editor reference id that cleanupEmptyEditorTabs closes outright, without checking the editor's
  // class or title.
  private static final String EMPTY_EDITOR_TAB_ID = "org.eclipse.ui.internal.emptyEditorTab";
  private static final String ARG_PWD = "-pwd=";
  public static final String ARG_SCRIPT = "-script=";
  private static final String ARG_SHOW_LOCATION = "-showlocation";
  public static final String ARG_TITLE_0 = "-title0=";
  public static final String ARG_TITLE_1 = "-title1=";
  public static final String ARG_TITLE_2 = "-title2=";

  // Set by each constructor call, so it holds the most recently constructed instance and is null
  // before any construction.
  private static Application instance;
  private static final Logger LOG = LoggerFactory.getLogger(Application.class);
  // Set only as a side effect of getResourceArgs and never reset, so openResources sees it only if
  // that scan ran first.
  private static boolean noMru;
  // Read on a workbench restart to choose between EXIT_RELAUNCH and EXIT_RESTART.
  private static final String SYSTEM_PROPERTY_EXIT_CODE = "eclipse.exitcode";
  // Created in start and nulled by stopAdvisor, so a second stop only logs.
  private LaunchAdvisor launchAdvisor;
  
  @Inject
  MApplication mApp;

  /**
   * Parse a command line argument of {@code ['argName'[="]value["]]} From input {@code "argName"}
   * returns {@code value}.
   * 
   * @param args
   *          the argument(s) that contain the {@code value}
   * @param argName
   *          a principal name to locate in the list of {@code args}.
   * @return the {@code value} for 'argName', possibly an empty <code>String</code> if the argument
   *         does indeed exist, but a value could not be found, or null if the argument
   *         does not exist.
   */
  public static String _getArgValue(String args, String argName)
  {
    // Example without quotes: args "-title0=foo bar", argName "-title0=" gives nameIx 0 and
    // nameEndIx 8; the next space is at 11, so the value is "foo".
    int nameIx = args.indexOf(argName);
    int nameEndIx = nameIx + argName.length();
    if (nameIx != -1)
    {
      final int quoteIx = args.indexOf('\"', nameIx);
      // A quote counts only if it lies within two characters past the name, as in name="v" or
      // name= "v"; a quote further on belongs to a later argument. Example: "-x "a b"" has its
      // quote at 3 and nameEndIx 2, so the value is "a b".
      final boolean quotes = quoteIx != -1 & quoteIx <= nameEndIx + 2;
      int argsLength = args.length();
		// ignore terminator newline (LF)
		argsLength = (args.charAt(argsLength - 1) == '\n') ? --argsLength : argsLength;		
      int valueStartIx;
      int valueEndIx;
      if (quotes)
      {
        // jump to first char after start quotes
        valueStartIx = quoteIx + 1;
        // If the closing quote is missing, indexOf returns -1, the end falls before the start, and
        // the method returns "".
        valueEndIx = args.indexOf('\"', valueStartIx);
        assert (valueEndIx < argsLength) : "Missing closing quotes.";
      }
      else
      {
        // Unquoted value: it starts right after the name and ends at the next space or at the end
        // of the string, not counting a trailing LF.
        valueStartIx = nameEndIx;
        // find end of argument or, failing that, use end of string
        final int spaceIx = args.indexOf(" ", nameEndIx + 1);
        valueEndIx = spaceIx != -1 ? spaceIx : argsLength;
      }
      // An end that is not past the start means the name was found with no value, so "" is
      // returned rather than null.
      return valueEndIx > valueStartIx ? args.substring(valueStartIx, valueEndIx) : "";
    }
    return null;
  }

  /**
   * Returns app arguments, excluding the OS X -showlocation argument.
   */
  private static String[] getAppArgs()
  {
    // Builds a new array on every call, so each helper below re-reads the platform arguments.
    final String[] args = Platform.getApplicationArgs();
    List<String> appArgs = new ArrayList<String>(args.length);
    for (final String arg : args)
    {
      // The length test is a cheap filter; -showlocation is dropped, case-insensitively, only on
      // OS X and is kept on other platforms.
      if (OS.OSX && arg.length() == ARG_SHOW_LOCATION.length())
      {
        if (arg.equalsIgnoreCase(ARG_SHOW_LOCATION))
        {
          // ignore
        }
        else
        {
          appArgs.add(arg);
        }
      }
      else
      {
        appArgs.add(arg);
      }
    }

    return appArgs.toArray(new String[appArgs.size()]);
  }

  /**
   * Strips argName off arg.
   */
  public static String getArgValue(String arg, String argName)
  {
    // Callers test the prefix on the lowercased argument, but the substring is taken from the
    // original, so the value keeps its case: "-PWD=/Home/X" yields "/Home/X".
    assert arg.toLowerCase().startsWith(argName);
    return arg.substring(argName.length(), arg.length());
  }

  public static Application getInstance()
  {
    return instance;
  }

  // Only the first -merged= argument counts; its path is resolved against the -pwd= value, which
  // is "" when that argument is absent. Returns null when there is no -merged= argument.
  public static UriInfo getMergedArg()
  {
    final String[] args = getAppArgs();
    for (final String arg : args)
    {
      if (arg.toLowerCase().startsWith(ARG_MERGED))
      {
        String pathMerged = getArgValue(arg, ARG_MERGED);
        pathMerged = FileUtil.resolvePath(pathMerged, getPwdArg());
        return new UriInfo(pathMerged, FileType.FILE);
      }
    }
    return null;
  }

  // First -pwd= value, or "" when absent, which callers pass straight to path resolution.
  public static String getPwdArg()
  {
    String[] args = getAppArgs();
    for (String _arg : args)
    {
      if (_arg.toLowerCase().startsWith(ARG_PWD))
      {
        return getArgValue(_arg, ARG_PWD);
      }
    }
    return "";
  }

  public static List<String> getResourceArgs()
  {
    return getResourceArgs(getAppArgs(), false);
  }

  // Keeps only arguments naming resources: drops empty tokens, -mi, -nomru (recording it in
  // noMru), -pwd=, the title arguments, -script=, and -merged= unless incMerged is true. Each kept
  // path is resolved against -pwd= before it is added.
  private static List<String> getResourceArgs(String[] args, boolean incMerged)
  {
    List<String> resourceArgs = new LinkedList<String>();
    for (String arg : args)
    {
      if (!arg.isEmpty())
      {
        String _arg = arg.toLowerCase();
        if (!_arg.equals(ARG_MI))
        {
          if (_arg.equals(ARG_NO_MRU))
          {
            noMru = true;
          }
          else if ((incMerged || !_arg.startsWith(ARG_MERGED))
              && !_arg.startsWith(ARG_PWD)
              && !_arg.startsWith(ARG_TITLE_1)
              && !_arg.startsWith(ARG_TITLE_2)
              && !_arg.startsWith(ARG_TITLE_0)
              && !_arg.startsWith(ARG_SCRIPT))
          {
            if (_arg.startsWith(ARG_MERGED))
            {
              // forwarded as a -merged= token, its path resolved here (the receiver has no -pwd=)
              arg = ARG_MERGED + FileUtil.resolvePath(getArgValue(arg, ARG_MERGED), getPwdArg());
            }
            else
            {
              // Plain resource paths are resolved against -pwd= here, so a receiving instance gets
              // usable paths.
              arg = FileUtil.resolvePath(arg, getPwdArg());
            }
            resourceArgs.add(arg);
          }
        }
      }
    }
    return resourceArgs;
  }

  // First -script= value, or "" when absent.
  public static String getScriptArg()
  {
    String[] args = getAppArgs();
    for (String _arg : args)
    {
      if (_arg.toLowerCase().startsWith(ARG_SCRIPT))
      {
        return getArgValue(_arg, ARG_SCRIPT);
      }
    }
    return "";
  }

  public static String[] getTitleArgs()
  {
    String[] args = getAppArgs();
    // One slot per Role, indexed by Role.toInt(); a slot stays null when its title argument is
    // absent, and a later argument of the same kind overwrites an earlier one.
    String[] titles = new String[Role.count()];
    for (int argIx = 0; argIx < args.length; argIx++)
    {
      String arg = args[argIx].toLowerCase();
      if (arg.startsWith(ARG_TITLE_1))
      {
        titles[Role.ONE.toInt()] = getArgValue(args[argIx], ARG_TITLE_1);
      }
      else if (arg.startsWith(ARG_TITLE_2))
      {
        titles[Role.TWO.toInt()] = getArgValue(args[argIx], ARG_TITLE_2);
      }
      else if (arg.startsWith(ARG_TITLE_0))
      {
        titles[Role.REF.toInt()] = getArgValue(args[argIx], ARG_TITLE_0);
      }
    }
    return titles;
  }

  // Exact, case-insensitive match against the raw platform arguments; unlike the other helpers it
  // does not drop -showlocation.
  static boolean hasArg(String arg)
  {
    for (String _arg : Platform.getApplicationArgs())
    {
      if (_arg.length() != arg.length())
      {
        // we can skip further checking ahead
        continue;
      }
      else
      {
        if (_arg.toLowerCase().equals(arg.toLowerCase()))
        {
          return true;
        }
      }
    }
    return false;
  }

  // Tracks modifier keys through display-level filters and writes the tracked state into widgets
  // on selection, for cases where the selection event arrives without the modifier.
  private static void installStateMaskFix(Display display)
  {
    Listener listener = new Listener()
    {
      // Bitmask of MOD1/MOD2/MOD3 seen pressed and not yet released; one listener instance serves
      // all three filters, so this state spans every key and selection event on the display.
      private int modifier;

      @Override
      public void handleEvent(Event event)
      {
        switch (event.type)
        {
        case SWT.KeyDown:
        {          
          // A bit is set when the pressed key is that modifier or the event's state mask already
          // shows it held.
          if (KeyUtil.hasKey(event, SWT.MOD1) || KeyUtil.hasMask(event, SWT.MOD1))
          {
            modifier |= SWT.MOD1;
          }
          if (KeyUtil.hasKey(event, SWT.MOD2) || KeyUtil.hasMask(event, SWT.MOD2))
          {
            modifier |= SWT.MOD2;
          }
          if (KeyUtil.hasKey(event, SWT.MOD3) || KeyUtil.hasMask(event, SWT.MOD3))
          {
            modifier |= SWT.MOD3;
          }
          break;
        }
        case SWT.KeyUp:
        {
          // A bit is cleared when the released key is that modifier or the state mask no longer
          // shows it, so a release missed elsewhere is corrected on the next key-up.
          if (event.keyCode == SWT.MOD1 || !KeyUtil.hasMask(event, SWT.MOD1))
          {
            modifier &= ~SWT.MOD1;
          }
          if (event.keyCode == SWT.MOD2 || !KeyUtil.hasMask(event, SWT.MOD2))
          {
            modifier &= ~SWT.MOD2;
          }
          if (event.keyCode == SWT.MOD3 || !KeyUtil.hasMask(event, SWT.MOD3))
          {
            modifier &= ~SWT.MOD3;
          }
          break;
        }
        case SWT.Selection:

          // For MenuCombo only MOD1 matters, taken from the tracked state or from the event
          // itself.
          if (event.widget instanceof MenuCombo)
          {
            if (KeyUtil.hasMask(modifier, SWT.MOD1)
                || KeyUtil.hasMask(event, SWT.MOD1))
            {
              // fix ignored cmd key when resetting selected item
              KeyUtil.setModifier(event.widget, SWT.MOD1);
            }
          }
          else if ((event.widget instanceof ToolItem
              || event.widget instanceof MenuItem))
          {
            // Tool and menu items rely only on the tracked state; the whole tracked mask is
            // written into the widget, not just MOD1.
            if (KeyUtil.hasMask(modifier, SWT.MOD1)
                || KeyUtil.hasMask(modifier, SWT.MOD2)
                || KeyUtil.hasMask(modifier, SWT.MOD1 + SWT.MOD2))
            {
              // tool item activation from cmd keys, install the modifier
              KeyUtil.setModifier(event.widget, modifier);
            }
          }
          break;
        }
      }
    };

    // Filters see these events before any widget listener, so the tracked modifier is current when
    // a selection is handled.
    display.addFilter(SWT.KeyDown, listener);
    display.addFilter(SWT.KeyUp, listener);
    display.addFilter(SWT.Selection, listener);
  }
  
  public Application()
  {
    // Registers this object as the shared instance returned by getInstance.
    instance = this;
  }

  // Opens resources for a launch or for arguments forwarded to this instance. Folder and file
  // sessions come first. If there are none, command-line documents are opened, or else the most
  // recently used documents are restored. Empty-view and editor-tab cleanup is scheduled to fit
  // whichever path runs.
  void openResources(List<String> args)
  {
    IApp app = App.instance();
    // More than one workbench window means a secondary window; it skips command-line parsing and
    // MRU restore.
    boolean subInstance = PlatformUI.getWorkbench().getWorkbenchWindowCount() > 1;
    IWorkbenchWindow window = UiUtil.getActiveWindow();
    
    // The folder session and the file session are looked up separately, so both may be opened.
    IDeltaDoc snFolder = LaunchAdvisor.getSessionOfType(args, FileType.FOLDER);
    if (snFolder != null)
    {
      LaunchAdvisor.openSession(snFolder, args, window);
    }

    IDeltaDoc snFile = LaunchAdvisor.getSessionOfType(args, FileType.FILE);
    if (snFile != null)
    {
      LaunchAdvisor.openSession(snFile, args, window);
    }
    
    if (snFile == null && snFolder == null)
    {
      // A secondary window gets an empty map, which sends it to the non-command-line branch.
      Map<Role, UriInfo> uriInfos = subInstance ? Collections.emptyMap() : UriInfo
          .processCmdLineArgs(args);
      if (LOG.isInfoEnabled())
      {
        LOG.info("Opening command line resources: ");
        UriInfoUtil.log(uriInfos);
      }
      IViewBoss viewBoss = app.viewBoss();

      if (!uriInfos.isEmpty())
      {
        // process command line
        UriInfoUtil.addTitles(uriInfos, getTitleArgs());
        // Titles are merged into the URI map before the document view is created, and the -merged=
        // target goes along with it.
        viewBoss.createDocView(uriInfos, null, null, false, getMergedArg(), false,
            true);
        scheduleCleanupForCommandLineLaunch(window);
      }
      else
      {
        // MRU restore needs all three: the primary window, the launch-MRU preference, and no
        // -nomru argument.
        boolean openMru = !subInstance
            && PrefUtil.getPrefStore().getBoolean(PrefKey.C_LAUNCH_MRU.toString())
            && !noMru;
        if (openMru)
        {
          IDocBoss docBoss = app.docBoss();
          // Both sets are walked in reverse order, file documents before folder documents, and
          // this becomes the restore order.
          NavigableSet<IDeltaDoc> fileDocs = docBoss.getAll(FileType.FILE, true).descendingSet();
          NavigableSet<IDeltaDoc> folderDocs = docBoss.getAll(FileType.FOLDER, true)
              .descendingSet();

          RestoreQuarantine quarantine = StateBoss.INSTANCE.restoreQuarantine();
          List<IDeltaDoc> allRestoreDocs = new ArrayList<>(fileDocs.size() + folderDocs.size());
          int skippedQuarantined = 0;
          for (IDeltaDoc doc : fileDocs)
          {
            // Quarantine is checked per document id and app version; a quarantined document is
            // skipped and marked as having no open view, so it is not saved as open again.
            if (quarantine.isQuarantined(doc.getId(), app.version()))
            {
              skippedQuarantined++;
              RestoreAudit.logSkipQuarantined(doc.getId(), "persisted-quarantine");
              doc.setHasOpenView(false);
            }
            else
            {
              allRestoreDocs.add(doc);
            }
          }
          for (IDeltaDoc doc : folderDocs)
          {
            if (quarantine.isQuarantined(doc.getId(), app.version()))
            {
              skippedQuarantined++;
              RestoreAudit.logSkipQuarantined(doc.getId(), "persisted-quarantine");
              doc.setHasOpenView(false);
            }
            else
            {
              allRestoreDocs.add(doc);
            }
          }
          final int skippedQuarantinedCount = skippedQuarantined;
          // The total counts quarantined documents too, so completion needs one callback per
          // skipped document plus one per restored document. Example: 3 restorable and 1
          // quarantined give 4; the loop below counts 1, and the third view load brings the count
          // to 4.
          final int restoreCount = allRestoreDocs.size() + skippedQuarantinedCount;
          final AtomicInteger loadedCount = new AtomicInteger(0);
          final long restoreStartMs = System.currentTimeMillis();
          if (LOG.isInfoEnabled())
          {
            LOG.info("[restore-audit] restore-start comparisonsRestored=" + allRestoreDocs.size()
                + " skippedQuarantined=" + skippedQuarantinedCount);
          }

          // Passed to every viewDoc call and also called with null for skipped or failed
          // documents; maybeCloseEmptyView ignores null.
          final Consumer<DeltaView> onViewLoaded = v -> {
            maybeCloseEmptyView(v);
            if (restoreCount > 0)
            {
              int count = loadedCount.incrementAndGet();
              // Uses >=, so any callback at or past the total runs the completion steps again.
              if (count >= restoreCount)
              {
                if (window != null && window.getShell() != null
                    && !window.getShell().isDisposed())
                {
                  if (LOG.isInfoEnabled())
                  {
                    LOG.info("[restore-audit] restore-complete comparisonsRestored="
                        + allRestoreDocs.size()
                        + " skippedQuarantined=" + skippedQuarantinedCount
                        + " durationMs=" + (System.currentTimeMillis() - restoreStartMs));
                  }
                  StateBoss.endStartupRestore();
                  cleanupEmptyViews(window);
                  cleanupEmptyEditorTabs(window);
                }
              }
            }
          };

          for (int i = 0; i < skippedQuarantinedCount; i++)
          {
            onViewLoaded.accept(null);
          }

          // With nothing to restore, startup restore ends at once and cleanup runs on a later UI
          // turn. This path assumes window is non-null, since it reads window.getShell().
          if (restoreCount == 0)
          {
            StateBoss.endStartupRestore();
            UiExecutor.instance().asyncExec(window.getShell().getDisplay(), () -> {
              cleanupEmptyViews(window);
              cleanupEmptyEditorTabs(window);
            });
          }

          // Starts the one-document-per-turn chain at index 0; an empty list returns at once.
          scheduleNextRestore(window.getShell().getDisplay(), app, allRestoreDocs, 0, onViewLoaded, quarantine);

          IScriptBoss scriptBoss = app.scriptBoss();
          NavigableSet<IScriptDoc> scriptDocs = scriptBoss.scriptDocs().descendingSet();
          // Script documents saved as open are loaded and then shown.
          for (IScriptDoc sDoc : scriptDocs) // oldest-first
          {
            if (sDoc.getHasOpenView())
            {
              ((IPersistable) sDoc).doLoad(null, null);
              scriptBoss.viewDoc(sDoc, false);
            }
          }
        }

        final AppWindowLayout appLayout = app.stateBoss().appWindowLayout();
        // Records whether MRU restore ran, so the runnable below skips the cleanup that the
        // restore completion will do itself.
        final boolean restoredDocuments = openMru;
        
        // Runs on a later UI turn and decides, from the views and editors open at that time,
        // whether to open empty editors or the Welcome editor.
        UiExecutor.instance().asyncExec(window.getShell().getDisplay(), new Runnable()
        {
          public void run()
          {
            try 
            {
              boolean noDeltaViews = UiUtil.getCompareViews(window).isEmpty();
              boolean noDeltaEditors = UiUtil.getCompareEditors(window).isEmpty();
              boolean noScriptEditors = UiUtil.getScriptEditors(window).isEmpty();
              
              // Empty editors recorded in the saved layout are reopened only when saved window
              // bounds exist.
              if (!appLayout.getAppWindowBounds().isEmpty())
              {
                if (noDeltaViews)
                {
                  if (appLayout.hasEmptyCompareView)
                  {
                  }
                }
                
                if (noDeltaEditors && appLayout.hasEmptyCompareEditor)
                {
                  app.viewBoss().openCompareEditor(ContentType.TEXT);
                }
                
                if (noScriptEditors && appLayout.hasEmptyScriptEditor)
                {
                  app.scriptBoss().openScript(null, false);
                }
              }

              // MRU empty case: create an editor when no docs were restored
              noDeltaViews = UiUtil.getCompareViews(window).isEmpty();
              noDeltaEditors = UiUtil.getCompareEditors(window).isEmpty();
              
              if (noDeltaViews && noDeltaEditors)
              {
                // An empty text compare editor opens only when StateBoss.is(Pre.V_1993) holds.
                if (StateBoss.is(Pre.V_1993))
                {
                  // open an empty text compare editor
                  app.viewBoss().openCompareEditor(ContentType.TEXT);
                }
              }

              // Show the "Welcome" editor when nothing is open and the preference asks for it.
              noDeltaEditors = UiUtil.getCompareEditors(window).isEmpty();
              if (noDeltaViews && noDeltaEditors)
              {
                if (PrefUtil.getGlobalPrefs()
                    .getBoolean(PrefKey.C_SHOW_WELCOME_ON_STARTUP.toString()))
                {
                  IWorkbenchPage page = window.getActivePage();
                  if (page != null)
                  {
                    try
                    {
                      page.openEditor(WelcomeEditorInput.INSTANCE, "com.garmedor.ui.WelcomeEditor");
                    }
                    catch (Exception ex)
                    {
                      LOG.error("Failed to open Welcome editor", ex);
                    }
                  }
                }
              }
              
              // Only clean up empty views/editors here when no documents are being restored;
              // otherwise cleanup runs once the restore completes
              if (!restoredDocuments)
              {
                // Clean up any stacked empty views first
                cleanupEmptyViews(window);
                
                // Clean up startup placeholder empty editor tabs
                cleanupEmptyEditorTabs(window);
              }
              
              // Use deferred cleanup for stray editor tabs after UI stabilizes
              if (window.getShell() != null && !window.getShell().isDisposed())
              {
                // A second pass at 500 ms catches tabs that appear after the first cleanup. The
                // shell is re-checked because the window may close in the meantime.
                window.getShell().getDisplay().timerExec(500, () -> {
                  if (window.getShell() != null && !window.getShell().isDisposed())
                  {
                    cleanupEmptyEditorTabs(window);
                  }
                });
              }
            }
            catch (Exception e)
            {
              // Errors are logged and not rethrown, so a failure here leaves the window open
              // without the later steps.
              LOG.error("Error during UI state restoration", e);
            }
          }
        });
      }
      // Reached when no session was opened; the command-line path has already scheduled its own
      // cleanup.
      return;
    }
    // Reached only after a session opened, and schedules the same cleanup as a command-line
    // launch.
    scheduleCleanupForCommandLineLaunch(window);
  }

  // After 150 ms, hides empty compare views and brings the first non-empty one to the front; it
  // does nothing if the window or shell is gone.
  private void scheduleCleanupForCommandLineLaunch(final IWorkbenchWindow window)
  {
    if (window == null || window.getShell() == null || window.getShell().isDisposed())
    {
      return;
    }

    Display display = window.getShell().getDisplay();
    display.timerExec(150, () -> {
      if (!window.getShell().isDisposed())
      {
        cleanupEmptyViews(window);
        activateCommandLineCompareView(window);
      }
    });
  }

  // Activates the first compare view whose document is non-empty. A view that fails the cast or
  // throws is skipped, and any other error leaves activation undone.
  private void activateCommandLineCompareView(IWorkbenchWindow window)
  {
    try
    {
      IWorkbenchPage page = window.getActivePage();
      if (page == null)
      {
        return;
      }

      List<IViewPart> views = UiUtil.getCompareViews(window);
      for (IViewPart vp : views)
      {
        try
        {
          IDeltaDoc doc = ((CompareView) vp).deltaDoc();
          if (doc != null && !doc.isEmpty())
          {
            page.activate(vp);
            return;
          }
        }
        catch (Exception ignored)
        {
        }
      }
    }
    catch (Exception ignored)
    {
    }
  }

  // Restores one document per asyncExec turn, so the UI handles events between documents. Each
  // turn schedules the next only after its own work, which keeps documents strictly in list order
  // with no overlap.
  private void scheduleNextRestore(Display display, IApp app, List<IDeltaDoc> docs, int index, Consumer<DeltaView> onViewLoaded, RestoreQuarantine quarantine)
  {
    if (index >= docs.size())
    {
      return;
    }

    display.asyncExec(() -> {
      try
      {
        IDeltaDoc doc = docs.get(index);
        // The audit context names the document's position and id, so log lines from viewDoc can be
        // tied to it; it is cleared in the finally below.
        RestoreAudit.setSessionContext(index, docs.size(), doc.getId(), doc.getName());
        long sessionStartMs = System.currentTimeMillis();
        try
        {
          try (RestoreAudit.PhaseScope phase = RestoreAudit.beginPhase("session-restore"))
          {
            try
            {
              try (RestoreAudit.PhaseScope viewPhase = RestoreAudit.beginPhase("viewDoc"))
              {
                // The callback is handed to viewDoc, which is expected to report the loaded view
                // through it.
                app.viewBoss().viewDoc(doc, false, onViewLoaded);
              }
            }
            catch (Throwable t)
            {
              // On any error the document is quarantined and null is reported, so the completion
              // counter still advances.
              quarantineSession(app, quarantine, doc, "viewDoc-error", t);
              onViewLoaded.accept(null);
            }
          }
        }
        finally
        {
          long elapsed = System.currentTimeMillis() - sessionStartMs;
          // The 8000 ms budget covers the whole attempt, including a failed one. A slow document
          // that loaded is still quarantined, which affects only later launches, and a failing
          // slow one is quarantined twice.
          if (elapsed >= 8000L) // hard budget
          {
            quarantineSession(app, quarantine, doc, "hard-budget-exceeded", null);
          }
          RestoreAudit.clearSessionContext();
        }

        // The next document is scheduled even after a failure or timeout.
        scheduleNextRestore(display, app, docs, index + 1, onViewLoaded, quarantine);
      }
      catch (Throwable thrown)
      {
        // Anything that escapes, such as an error from quarantineSession, is rethrown unchecked;
        // if it comes before the recursive call, the rest of the chain is not scheduled.
        throw sneakyThrow(thrown);
      }
    });
  }

  // Logs the throwable only when one is given, then records the quarantine for this id and app
  // version, clears the open-view flag, and requests a state save right away so the quarantine
  // outlasts a later crash.
  private static void quarantineSession(IApp app, RestoreQuarantine quarantine, IDeltaDoc doc, String reason, Throwable t)
  {
    if (t != null)
    {
      RestoreAudit.logFailure(doc.getId(), "viewDoc", reason, t);
    }
    quarantine.quarantine(doc.getId(), reason, app.version());
    doc.setHasOpenView(false);
    app.stateBoss().saveState();
  }

  // Hides a view part whose document is empty and not working; editors and null views are left
  // alone, and errors are ignored.
  private void maybeCloseEmptyView(DeltaView diffView)
  {
    try
    {
      if (diffView == null || !(diffView.getPart() instanceof IViewPart))
      {
        return;
      }
      IDeltaDoc doc = diffView.getInput();
      if (doc != null && doc.isEmpty() && !doc.isWorking())
      {
        IWorkbenchWindow window = (diffView.getSite() != null) ? diffView.getSite().getWorkbenchWindow() : null;
        IWorkbenchPage page = (window != null) ? window.getActivePage() : null;
        if (page != null)
        {
          page.hideView((IViewPart) diffView.getPart());
        }
      }
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * Clean up any stacked empty views in the given window.
   * 
   * @param window The workbench window to clean up views in
   */
  private void cleanupEmptyViews(IWorkbenchWindow window)
  {
    // Hides each compare view whose document is empty and not working; a view that throws during
    // the check is kept.
    try
    {
      List<IViewPart> views = UiUtil.getCompareViews(window);
      IWorkbenchPage page = window.getActivePage();
      if (page == null)
      {
        return;
      }

      // Hide each empty, idle view
      views.stream()
           .filter(vp -> 
           {
             try
             {
               IDeltaDoc doc = ((CompareView) vp).deltaDoc();
               return doc != null && doc.isEmpty() && !doc.isWorking();
             }
             catch (Exception e)
             {
               return false;
             }
           })
           .forEach(cv -> 
           {
             try
             {
               page.hideView(cv);
             }
             catch (Exception ignored)
             {
             }
           });
    }
    catch (Exception e)
    {
      // Silently ignore cleanup errors
    }
  }

  /**
   * Clean up empty editor tabs that appear during startup.
   * These are placeholder tabs by ID, or error placeholder editors for an empty tab or a missing
   * editor descriptor.
   * 
   * @param window The workbench window to clean up editor tabs in
   */
  private void cleanupEmptyEditorTabs(IWorkbenchWindow window)
  {
    // Placeholder tabs with the marker id are restored and closed. For other editors an
    // already-created part is checked first, and a hibernated one is restored only to inspect it,
    // so the scan restores every hibernated editor. An editor is closed only when its class name
    // contains "Error" and its title carries one of the two markers.
    try
    {
      IWorkbenchPage page = window.getActivePage();
      if (page == null)
      {
        return;
      }

      // Get all editor references to scan for empty tabs
      IEditorReference[] refs = page.getEditorReferences();
      for (IEditorReference ref : refs)
      {
        try
        {
          // Check if this is a placeholder/empty tab marker ID first
          if (EMPTY_EDITOR_TAB_ID.equals(ref.getId()))
          {
            // This is explicitly an empty placeholder tab - try to get and close the editor
            IEditorPart part = ref.getEditor(true);
            if (part != null)
            {
              page.closeEditor(part, false);
            }
          }
          else
          {
            // Otherwise look for error placeholder editors
            IEditorPart part = ref.getEditor(false); // don't restore if hibernated
            if (part == null)
            {
              part = ref.getEditor(true); // restore to check type
            }
            
            if (part != null)
            {
              // Error placeholder class showing an empty tab or a missing editor descriptor
              String className = part.getClass().getName();
              String title = (part.getTitle() != null) ? part.getTitle() : "";
              
              boolean isEmpty = className.contains("Error") && 
                                (title.contains("emptyEditorTab") ||
                                title.contains("No editor descriptor"));
              
              if (isEmpty)
              {
                page.closeEditor(part, false);
              }
            }
          }
        }
        catch (Exception ignored)
        {
          // Continue with next ref on error
        }
      }
    }
    catch (Exception e)
    {
      // Silently ignore cleanup errors
    }
  }

  public Object start(IApplicationContext context) throws Exception
  {
    // Turns off SWT's reporting of undisposed graphics resources for this process.
    System.getProperties().setProperty("org.eclipse.swt.graphics.Resource.reportNonDisposed", "false");
   
    launchAdvisor = new LaunchAdvisor();

    if (LOG.isInfoEnabled())
    {
      for (String arg : Platform.getApplicationArgs())
      {
        LOG.info("ARG: " + arg);
      }
    }

    boolean launchNew = false;
    final String[] args = Application.getAppArgs();
    for (String arg : args)
    {
      // The length test is a cheap filter before the case-insensitive -mi match.
      if (arg.length() == ARG_MI.length())
      {
        if (arg.equalsIgnoreCase(ARG_MI))
        {
          launchNew = true;
          break;
        }
      }
    }

    // Unless -mi asks for a new instance, a running instance receives the resource arguments and
    // this launch ends with EXIT_OK.
    if (!launchNew && launchAdvisor.isGarmeDorRunning())
    {  
      // incMerged is true so -merged= is forwarded with its path already resolved, because the
      // receiving instance gets no -pwd=.
      List<String> resourceArgs = Application.getResourceArgs(args, true);
      if (LOG.isInfoEnabled())
      {
        LOG.info("Application already launched. Pass arguments: " + resourceArgs);
      }
      launchAdvisor.sendLaunchArguments(resourceArgs);
      return IApplication.EXIT_OK;
    }
    
    LOG.info("Application is launching");

    // Warm the native file system off the UI thread, concurrently with display creation and
    // AddonInfoUtil.validate(). Best-effort and daemon: a failure here must never affect startup;
    // if it does not finish before first use, {@code IO.fileSystem()} simply loads it in place.
    Thread nativePreload = new Thread(() -> {
      try
      {
        IO.fileSystem();
      }
      catch (Throwable t)
      {
        LOG.debug("Native file system preload failed (will load on first use): " + t.getMessage());
      }
    }, "GarmeDor-native-preload");
    nativePreload.setDaemon(true);
    // Daemon thread, so it never keeps the JVM alive after the workbench exits.
    nativePreload.start();

    Display display = PlatformUI.createDisplay();
    // Defer listener install until the display loop runs.
    display.asyncExec(() -> MacDialogKeyboardSemantics.installIfMac(display));

    // Requests a state save whenever the display gets a Close event.
    Listener onClose = new Listener() {
        public void handleEvent(Event event)
        {
          App.instance().stateBoss().saveState();
        }
      };
      display.addListener(SWT.Close, onClose);

      UiUtil.enableDialogHelp();

      try
      {
        // When validation fails, the launch ends with EXIT_OK before the workbench is created; the
        // finally block still removes the close listener.
        if (!AddonInfoUtil.validate())
        {
          return IApplication.EXIT_OK;
        }

        // Started only after validation, so later launches can forward their arguments to this
        // instance.
        launchAdvisor.startLaunchRequestListener();

        installStateMaskFix(display);

        if (OS.WIN)
        {
          // Constructed only for its effect on the display; the reference is not kept.
          new Win32MouseWheelFilter(display);
        }

        // Blocks until the workbench closes; the launch listener is stopped right after.
        int returnCode = PlatformUI.createAndRunWorkbench(display, ApplicationWorkbenchAdvisor.getInstance());
        stopAdvisor();
        int exitCode;
        if (returnCode == PlatformUI.RETURN_RESTART)
        {
          // Integer.getInteger returns null when the property is absent, so equals is false and a
          // plain restart is chosen.
          if (IApplication.EXIT_RELAUNCH.equals(Integer.getInteger(SYSTEM_PROPERTY_EXIT_CODE)))
          {
            exitCode = IApplication.EXIT_RELAUNCH;
          }
          else
          {
            exitCode = IApplication.EXIT_RESTART;
          }
        }
        else
        {
          exitCode = IApplication.EXIT_OK;
        }
        if (LOG.isInfoEnabled())
        {
          LOG.info("<- Application exit. returnCode=" + returnCode + ", exitCode=" + exitCode);
        }

      
        return exitCode;
      }
      finally
      {
        // The close listener is removed only while the display is alive, and the display is
        // disposed only when App.ALLOW_SHUTDOWN_EXCEPTIONS is set.
        if (!display.isDisposed())
        {
          display.removeListener(SWT.Close, onClose);
          if (App.ALLOW_SHUTDOWN_EXCEPTIONS)
          {
            display.dispose();
          }
        }
      }
    }

  // Stops the launch listener, then asks the UI side to close the workbench if the display is
  // still alive.
  public void stop()
  {
    LOG.info("Application stop");
    stopAdvisor();
    final IWorkbench workbench = PlatformUI.getWorkbench();
    if (workbench == null)
    {
      return;
    }
    final Display display = workbench.getDisplay();
    UiExecutor.instance().execute(new Runnable() {
      public void run()
      {
        if (!display.isDisposed())
        {
          workbench.close();
        }
      }
    });
  }
  
  // Idempotent: the first call stops the listener and clears the field, and later calls only log.
  private void stopAdvisor()
  {
    if (launchAdvisor != null)
    {
      launchAdvisor.stopLaunchRequestListener();
      launchAdvisor = null;
    }
    else
    {
      LOG.info("Advisor already stopped");
    }
  }

  // rethrows any throwable unchecked from inside a Runnable
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // At the call site T is inferred as RuntimeException, so a checked throwable can be thrown
    // without being declared; the cast is erased, and the original throwable propagates unchanged.
    // The method never returns.
    throw (T) thrown;
  }
}
