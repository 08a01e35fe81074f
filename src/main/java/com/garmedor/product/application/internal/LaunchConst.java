package com.garmedor.product.application.internal;

/**
 * Constants used to make the functionality of launching a new GarmeDor instance work.
 * 
 * Note that this whole mechanism does not support multiple running GarmeDor instances.
 *
 */
public final class LaunchConst {
    static final String ACTIVATE_APP_ON_FRONT = "ACTIVATE_APP_ON_FRONT";  // from launching instance to running instance (w/o args)
    public static final String APP_FILE_NAME  = ".GarmeDor";  // located in the instance location, holds the current app's port number
    public static final String ARG_WAIT = "-wait";  // for internal use
    public static final int BIND_TO_PORT_ATTEMPT_COUNT = 10;
    public static final String DONE = "done";
    public static final String HANDSHAKE_REQUEST = "Hi, GarmeDor, how are you doing?";
    public static final String HANDSHAKE_RESPONSE = "Doing well, thank you.";
    static final int HANDSHAKE_TIMEOUT = 2000;  // milliseconds
    public static final int INVALID_PORT = -1;
    public static final String LOCAL_HOST = "localhost";
    public static final String OPEN_NEW_DIFF_WINDOW = "OPEN_NEW_DIFF_WINDOW";
    public static final String PATH_SEPARATOR = ":;:";
    public static final int STARTING_PORT = 7777;

    /** Not intended for instantiation. */
    private LaunchConst() {
    }
}
