package com.zalvevio.api.clc.editors.clipboard;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.Collection;

/**
 * Puts text on the system clipboard.
 */
public final class ClipboardTools {

    private ClipboardTools() {
    }

    /**
     * Puts the strings on the system clipboard, one per line, in the order given.
     */
    public static void copyToClipboard(Collection<? extends String> strings) {
        String text = String.join(System.lineSeparator(), strings);
        StringSelection selection = new StringSelection(text);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }
}
