package com.garmedor.chrome.toolbar;

import org.eclipse.jface.action.LegacyActionTools;

/** Turns action texts into toolbar captions. */
public final class ToolbarCaptions {

    private ToolbarCaptions() {
    }

    /** Drops the mnemonic {@code &}, any accelerator text and a trailing ellipsis. */
    public static String prepare(String text) {
        String t = LegacyActionTools.removeMnemonics(LegacyActionTools.removeAcceleratorText(text)).strip();
        if (t.endsWith("...")) {
            t = t.substring(0, t.length() - 3);
        } else if (t.endsWith("\u2026")) {
            t = t.substring(0, t.length() - 1);
        }
        return t.strip();
    }
}
