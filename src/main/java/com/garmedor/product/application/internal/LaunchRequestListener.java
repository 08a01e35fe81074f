/*
 * Runs the launch server for a single running instance. The constructor binds a localhost server
 * socket to the first free port among ten starting at STARTING_PORT, then records that port in a
 * file in the instance location, where a newly launched instance's LaunchAdvisor reads it. Callers
 * must then start the thread; its run loop accepts connections and hands each socket to its own
 * LaunchRequestProcessor thread. stopListening closes the socket, which ends the loop, and removes
 * the port file.
 */
package com.garmedor.product.application.internal;

import com.norvabex.io.StreamUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * Class to listen for launch requests sent from a different GarmeDor instance.
 *
 */
public final class LaunchRequestListener extends Thread {
    private static final Logger LOG = LoggerFactory.getLogger(LaunchRequestListener.class);
    /**
     * Resolved once from the instance location on first use and shared through the static field
     * with LaunchAdvisor.
     */
    private static File portFile;
    private final ServerSocket serverSocket = new ServerSocket();

    static File getPortFile() {
        if (portFile == null) {
            // the port file lives in the instance location
            Location location = Platform.getInstanceLocation();      
            
            portFile = new File(location.getURL().getFile(), LaunchConst.APP_FILE_NAME);
            if (LOG.isInfoEnabled()) {
                LOG.info("Construct port file: " + portFile);
            }
        }
        return portFile;
    }

    LaunchRequestListener() throws IOException {
        super("LaunchRequestListener");

        int port = LaunchConst.STARTING_PORT;
        int endPort = port + LaunchConst.BIND_TO_PORT_ATTEMPT_COUNT;

        // Tries ports 7777 through 7786 in turn; a port already in use raises an IOException and
        // the next port is tried.
        while (port < endPort) {
            try {
                serverSocket.bind(new InetSocketAddress(LaunchConst.LOCAL_HOST, port));
                if (LOG.isInfoEnabled()) {
                    LOG.info("Bind on port: " + port);
                }
                break; // done bind'ing
            }
            catch (IOException ex) { 
                if (LOG.isInfoEnabled()) {
                    LOG.info("Failed to bind on port: " + port + ": " + ex);
                }
                port++;
            }
        }

        // No port in the range could be bound, so the unbound socket is closed and construction
        // fails.
        if (!serverSocket.isBound()){
            StreamUtil.closeSilently(serverSocket);
            throw new IOException("Could not bind to ports: " + LaunchConst.STARTING_PORT + "-"
                    + (LaunchConst.STARTING_PORT + LaunchConst.BIND_TO_PORT_ATTEMPT_COUNT)); 
        }

        // got a socket, save port value in file and set to delete the file at JVM exit
        try {
            // If the port cannot be recorded, stopListening closes the socket and removes any
            // partial port file, and the failure is rethrown as an IOException so callers see a
            // single exception type.
            savePortInFile();
        }
        catch (Throwable e) {
            LOG.warn("Failed to save port file: " + e);
            stopListening();
            if (e instanceof IOException) throw (IOException)e;
            throw new IOException("Failed to save port file", e); 
        }
    }

    @Override
    public void run() {
        // Closing the socket in stopListening makes the blocked accept throw. The continue then
        // re-checks this condition, which is now false, and the thread ends. Other accept failures
        // are logged and the loop keeps listening.
        while (!serverSocket.isClosed()) {
            Socket clientSocket;
            
            try {
                clientSocket = serverSocket.accept();
            }
            catch (IOException ex) {
                LOG.warn("Failed to accept client connection: " + ex);
                continue;
            }
            
            if (LOG.isInfoEnabled()) {
                LOG.info("Accept client connection: " + clientSocket);
            }
            
            // Each request is processed on its own thread, so one client does not delay the next
            // accept.
            new LaunchRequestProcessor(clientSocket).start();
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("<- Exist launch listener: " + serverSocket);
        }
    }

    void stopListening() {
        if (serverSocket != null && !serverSocket.isClosed()) {
            StreamUtil.closeSilently(serverSocket); // -> IOException in run() (waiting for accept()) -> will lead to thread's end
            deletePortFile(getPortFile());
        }
        else {
            LOG.warn("Cannot stop server socket: " + serverSocket);
        }
    }

    static final void deletePortFile(File portFile) {
        // A file that was already absent counts as deleted; only a file that still exists after a
        // failed delete is reported.
        if (!portFile.delete() && portFile.exists()) {
            LOG.warn("Cannot delete port file " + portFile);
        } else if (LOG.isInfoEnabled()) {
            LOG.info("Delete port file " + portFile);
        }
    }

    private void savePortInFile() throws IOException {
        File portFile = getPortFile();
        // Creates the instance location directory if needed. Any old content is truncated and
        // replaced by a single line holding the port, for example 7778 when 7777 was taken.
        Files.createDirectories(portFile.getParentFile().toPath());

        int port = serverSocket.getLocalPort();

        Files.write(portFile.toPath(), Collections.singletonList(Integer.toString(port)), 
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);

        if (LOG.isInfoEnabled()) {
            LOG.info("Write port " + port + " to file: " + portFile);
        }

        // ensure the file gets deleted on regular instance shutdown
        portFile.deleteOnExit();
    }
}
