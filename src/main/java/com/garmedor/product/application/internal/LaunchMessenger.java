/*
 * Exchanges newline-terminated text messages over a connected socket. The constructor only stores
 * the socket and logger, and init must run before any read or write because it sets the read
 * timeout and wraps the socket streams in a buffered writer and reader. writeMessage sends one
 * line and flushes it, readMessage blocks for the next line, and close releases the streams and
 * then the socket.
 */
package com.garmedor.product.application.internal;

import com.norvabex.io.StreamUtil;
import com.norvabex.util.Checker;
import com.norvabex.util.logging.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * A messenger implementation for transporting raw data communicated between launch request listeners and the messages they send.
 *
 */
final class LaunchMessenger implements Closeable {
    private final Logger LOG;
    private final Socket socket;

    private OutputStream os = null;
    private BufferedWriter writer;

    private InputStream is;
    private BufferedReader reader;

    /**
     * Constructor. 
     * 
     * @param socket    connected socket
     * @param logger    logger
     */
    LaunchMessenger(Socket socket, Logger logger) {
        this.socket = Checker.notNull(socket, "socket");
        LOG = Checker.notNull(logger, "logger");
    }

    /**
     * The timeout is in milliseconds and bounds each blocking read; Socket treats zero as waiting
     * forever, so zero and negatives are rejected.
     */
    final void init(int timeout) throws IOException {
        if (timeout <= 0) {
            throw new IllegalArgumentException("Too low timeout " + timeout);
        }

        socket.setSoTimeout(timeout);

        os = socket.getOutputStream();
        // The writer and reader use the platform default charset, so both ends need the same one
        // for non-ASCII text.
        writer = new BufferedWriter(new OutputStreamWriter(os));

        is = socket.getInputStream();
        reader = new BufferedReader(new InputStreamReader(is));
    }

    final void writeMessage(String msg) throws IOException {
        Checker.notEmpty(msg, "msg");
        writer.write(msg);
        writer.newLine();
        // Flushing each message makes the line reach the peer before the caller waits for a reply.
        writer.flush();
        
        if (LOG.isInfoEnabled()) {
            LOG.info("Write message: " + msg);
        }
    }

    final String readMessage() throws IOException {
        String msg = reader.readLine();
        // A null line means the peer closed its side; throwing EOFException keeps end of stream
        // from being returned as a message.
        if (msg == null) {
            throw new EOFException("No more messages to read");
        }
        
        if (LOG.isInfoEnabled()) {
            LOG.info("Read message: " + msg);
        }
        
        return msg;
    }
    
    @Override
    public void close() {
        // Close errors are swallowed so this can run in cleanup paths.
        StreamUtil.closeSilently(os);  os = null;
        StreamUtil.closeSilently(is);  is = null;
        StreamUtil.closeSilently(socket);
    }
}
