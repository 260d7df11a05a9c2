package com.zalvevio.api.clc.plugins.editors.structural;

import java.util.List;

/**
 * Helpers for {@link ClcObjectInfoEditorWidget#getStringForPrint()}.
 */
public final class ClcObjectInfoEditorWidgetPrinting {

    private ClcObjectInfoEditorWidgetPrinting() {
        // hide
    }

    /**
     * @param lines the lines to print, in order
     * @return the lines joined by line breaks; the empty string for no lines
     */
    public static String getStringWithLines(List<String> lines) {
        return String.join("\n", lines);
    }
}
