package com.garmedor.product.application.internal;

import com.garmedor.App;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDocBoss;
import com.norvabex.StringUtil;
import com.norvabex.io.FileType;
import com.norvabex.io.StreamUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.util.List;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * Detects an already running GarmeDor instance and forwards launch requests of a new app instance to it,
 * and starts or stops the launch request listener of this instance.
 *
 */
class LaunchAdvisor {
    private static final Logger LOG = LoggerFactory.getLogger(LaunchAdvisor.class);

    /**
     * Returns an existing session of given type identified by file/folder parameters in arg list, or null if not found.
     * 
     * @param args  arguments
     * @param type  session type
     * 
     * @return  the session for files/folders or null if not found
     */
    static IDeltaDoc getSessionOfType(List<String> args, FileType type) {
        IDocBoss sessionBoss = App.instance().docBoss();
        
        // The first argument that names an open session of the requested type wins, and later
        // arguments are not looked at.
        for (String arg: args) {
            IDeltaDoc session = sessionBoss.get(arg);
            if (session != null && session.fileType() == type) {
                return session;
            }
        }
        
        return null;
    }
    
    /**
     * Opens a session for the given document.
     * 
     * @param doc   a document representing a session 
     * @param args  launch request arguments to consume
     * @param window    workbench window
     */
    static void openSession(IDeltaDoc doc, List<String> args, IWorkbenchWindow window) {
        // With no arguments left, nothing is opened even for a non-null document.
        if (doc == null || args.size() == 0) {
            return;
        }
    
        App.instance().viewBoss().viewDoc(doc, true);
        // The argument is consumed so the caller does not open it again. This relies on the
        // document name being equal to the argument string, and only the first equal entry is
        // removed.
        args.remove(doc.getName());
    }

    /**
     * Only a port that passed the handshake is cached. Later lookups return it without reading the
     * file or connecting again.
     */
    private int foundPort = LaunchConst.INVALID_PORT;

    private LaunchRequestListener launchServer;

    private int findDestinationPort() {
        if (foundPort != LaunchConst.INVALID_PORT) {  // use previously determined destination port
            if (LOG.isInfoEnabled()) 
                LOG.info("Found port " + foundPort);
            return foundPort;
        }

        File portFile = LaunchRequestListener.getPortFile();
        if (!portFile.exists()) {
            if (LOG.isInfoEnabled()) 
                LOG.info("Port file not found: " + portFile);
            return LaunchConst.INVALID_PORT;
        }

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(portFile));
            // Only the first line is read, and it must hold the decimal port number.
            String inputLine = StringUtil.makeSafe(reader.readLine()).trim();
            if (inputLine.length() > 0) {
                // read port value
                int candidatePort = Integer.parseInt(inputLine);

                // test communication with listener on the port
                if (isServerAlive(candidatePort)) {
                    foundPort = candidatePort;
                    if (LOG.isInfoEnabled()) 
                        LOG.info("App found on port: " + candidatePort);
                    return candidatePort;
                }
                else if (LOG.isInfoEnabled()) {
                    LOG.info("No app found on port: " + candidatePort);
                }
            }
            else {
                LOG.warn("No data in port file: " + portFile);

            }
        } 
        catch (IOException | NumberFormatException x) { 
            LOG.warn("Failed to read port file: " + portFile, x); 
        } 
        finally { 
            StreamUtil.closeSilently(reader); 
        }

        // stale or unreadable port file
        LaunchRequestListener.deletePortFile(portFile);

        // Every failed path ends here after the port file has been deleted, so the next launch
        // does not retry a dead port.
        return LaunchConst.INVALID_PORT;
    }

    boolean isGarmeDorRunning() { 
        if (findDestinationPort() != LaunchConst.INVALID_PORT) { 
            return true; 
        } 
        return false; 
    }

    /**
     * A listener counts only if it answers the handshake with exactly HANDSHAKE_RESPONSE. Another
     * process on that port yields false.
     */
    private boolean isServerAlive(int port) {
        try {
            Socket clientSocket = new Socket(LaunchConst.LOCAL_HOST, port);
            LaunchMessenger messenger = new LaunchMessenger(clientSocket, LOG);

            try {
                // upon timeout, it would probably be good to respond with a user error.
                messenger.init(LaunchConst.HANDSHAKE_TIMEOUT);
                messenger.writeMessage(LaunchConst.HANDSHAKE_REQUEST);
                String inputLine = messenger.readMessage();
                if (LOG.isInfoEnabled()) 
                    LOG.info("Read app response: " + inputLine);
                return inputLine.equals(LaunchConst.HANDSHAKE_RESPONSE);
            } 
            finally {
                StreamUtil.closeSilently(messenger);
            }
        } 
        catch (ConnectException ex) {
            LOG.warn("Cannot connect to app on port " + port + ": " + ex.getMessage());
        } 
        catch (IOException ex) {
            LOG.warn("Failed to communicate with app on port " + port, ex);
        }
        return false;
    }

    private void sendLaunchArguments(int port, List<String> args) {
        if (LOG.isInfoEnabled()) 
            LOG.info("Send launch arguments on port " + port + ": " + args);

        try {
            Socket client = new Socket(LaunchConst.LOCAL_HOST, port);
            //TODO: why not use the LaunchMessenger here (other than the fact that the code is older?)

            PrintWriter writer = new PrintWriter(client.getOutputStream(), true);

            // only activate the app if there are no launch arguments
            if (!args.isEmpty()) {
                // Each non-empty argument is followed by PATH_SEPARATOR, the last one included.
                // For example, "a" and "b" are sent as "a", separator, "b", separator on one line.
                StringBuffer argString = new StringBuffer();

                for (String arg: args) {
                    if (!StringUtil.isEmpty(arg)) {
                        argString.append(arg);
                        argString.append(LaunchConst.PATH_SEPARATOR);
                    }
                }

                writer.println(argString);
            }
            else {
                writer.println(LaunchConst.ACTIVATE_APP_ON_FRONT);
            }

            // No reply is read, so the receiver's handling of the request is not confirmed.
            writer.close();
            client.close();
        } 
        catch (IOException ex) {
            LOG.error(null, ex);
        }
    }

    /**
     * Send the launch arguments from this VM to an existing active (!sic) VM.
     * 
     * @param args Command-line arguments
     */
    public void sendLaunchArguments(List<String> args) {
        // If isGarmeDorRunning already found the port, the cached value is reused without a second
        // handshake.
        int port = findDestinationPort();

        if (port != LaunchConst.INVALID_PORT) {
            sendLaunchArguments(port, args);
        }
        else // this happens in case already existing app has died after last notification
            LOG.warn("No destination port");
    }

    void startLaunchRequestListener() {
        try {
            launchServer = new LaunchRequestListener();
            launchServer.start();
        } 
        catch (IOException x) { 
            LOG.warn("Cannot start launch server", x); 
        }
    }

    void stopLaunchRequestListener() {
        // A listener that was never started, or has already ended, is only logged.
        if (launchServer != null && launchServer.isAlive()) {
            launchServer.stopListening();
            launchServer = null;
        } 
        else {
            LOG.info("Launch server already stopped: " + launchServer);
        }
    }
}
