/*
 * Serves one client socket on its own thread: it answers a fixed handshake greeting, splits each
 * other message on ":;:" into arguments, pulls out any "-wait" flag, and passes the rest to the UI
 * executor. On the UI side the active window is shown and focused, and then either only raised or
 * used to open folder and file sessions and a document view. After each launch it sleeps 500 ms;
 * it replies "done" and stops unless "-wait" was sent, in which case it keeps reading. The
 * messenger and socket are both closed on exit.
 */
package com.garmedor.product.application.internal;

import com.garmedor.App;
import com.garmedor.UriInfo;
import com.garmedor.UriInfoUtil;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;
import com.garmedor.ui.UiUtil;
import com.norvabex.io.FileType;
import com.norvabex.io.StreamUtil;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

public class LaunchRequestProcessor extends Thread {

	private static final Logger LOG = LoggerFactory.getLogger(LaunchRequestProcessor.class);

	private final Socket clientSocket;

	LaunchRequestProcessor(Socket clientSocket) {
		super("LaunchRequestProcessor");
		this.clientSocket = clientSocket;
	}
	
	/**
	 * The same list is later edited inside the Runnable, because the "-merged=" entries are
	 * removed before sessions and URIs are parsed from it.
	 */
	private void launchWithArguments(final List<String> args) {
		if (args.size() <= 0) return;
		UiExecutor.instance().execute(new Runnable() {
			public void run() {
				IWorkbenchWindow window = UiUtil.getActiveWindow();
				Shell shell = window.getShell();
				if (!shell.isVisible()) shell.setVisible(true);
				shell.forceActive();
				if (!args.contains("ACTIVATE_APP_ON_FRONT")) {
				
					UriInfo mergedUI = null;
					// Walking backwards lets remove(argIx) run without skipping the next entry; if
					// several "-merged=" entries exist, the lowest index is seen last and wins.
					for (int argIx=(args.size()-1); argIx>=0; argIx--) {
						String arg = args.get(argIx);
						if (arg.toLowerCase().contains("-merged="))  {
							// Drops the prefix by length, so "-merged=/a/b" becomes "/a/b".
							mergedUI = new UriInfo(arg.substring("-merged=".length(),arg.length()).trim());
							args.remove(argIx);
						}
					}
					
					IDeltaDoc folderSession = LaunchAdvisor.getSessionOfType(args, FileType.FOLDER);
					if (folderSession!=null) LaunchAdvisor.openSession(folderSession, args, window);
					IDeltaDoc fileSession = LaunchAdvisor.getSessionOfType(args, FileType.FILE);
					if (fileSession!=null) LaunchAdvisor.openSession(fileSession, args, window);
					
					Map<Role,UriInfo> uriInfos = UriInfo.processCmdLineArgs(args);
					LOG.info("LaunchRequestProcessor.launchWithArguments()");
					UriInfoUtil.log(uriInfos);
					App.instance().viewBoss().createDocView(uriInfos, /*windows*/null, /*windowsDocsFile*/null, /*makeVisible*/false, mergedUI, /*startDiffEnabled*/false, /*useActiveWindow*/true);
				} else {
					if (args.size() > 1) LOG.warn("Unused arguments when activate: "+args);
					LOG.info("Activate app window");
				}
				// The shell is looked up again here, once the sessions and view have been created.
				shell = UiUtil.getActiveWindowShell();
				shell.forceActive();
				shell.setMinimized(false);
			}
		});
	}
	
	public void run() {
		try {
			LaunchMessenger messenger = new LaunchMessenger(clientSocket,LOG);
			try {
				messenger.init(LaunchConst.HANDSHAKE_TIMEOUT);
				while (true) {
					String inputLine = messenger.readMessage();
					
					boolean wait = false;
					if (inputLine.equals("Hi, GarmeDor, how are you doing?")) {
						LOG.info("Read handshake request");
						messenger.writeMessage("Doing well, thank you.");
						continue;
					}
					// For example, "a.txt:;:-wait:;:b.txt" gives args [a.txt, b.txt] with wait set
					// to true.
					String[] argArray = inputLine.trim().split(":;:");
					List<String> args = new ArrayList<String>();
					for (String arg: argArray) {
						if (arg.equalsIgnoreCase("-wait")) {
							wait = true;
						} else {
							args.add(arg);
						}
					}
					if (args==null || args.isEmpty()) {
						if (LOG.isInfoEnabled()) LOG.info("No arguments passing "+clientSocket);
						continue;
					}
					launchWithArguments(args);
					try {
						sleep(500);
						if (wait) continue;
						messenger.writeMessage("done");
					} catch (InterruptedException e) {
						LOG.warn("Failed to wait files to be open", e);
						continue;
					}
					break;
				}
			} finally {
				StreamUtil.closeSilently(messenger);
			}
			
		} catch (IOException ex) {
			LOG.warn("Failed make handshake "+clientSocket, ex);
		} finally {
			StreamUtil.closeSilently(clientSocket);
		}
	}

}
