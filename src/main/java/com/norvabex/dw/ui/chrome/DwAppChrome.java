package com.norvabex.dw.ui.chrome;

/**
 * Entry point for routing the workbench through GarmeDor-owned chrome.
 *
 * <p>Enabled by default. Disable with
 * {@code -Dcom.garmedor.appChrome=false}.
 */
public final class DwAppChrome {

    public static final String PROPERTY = "com.garmedor.appChrome";

    private DwAppChrome() {
    }

    public static boolean isEnabled() {
        return Boolean.parseBoolean(System.getProperty(PROPERTY, "true"));
    }
}
