package com.zalvevio.api.clc.framework;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the names of the font families that can display basic Latin letters and digits.
 */
public final class FontLoader {

    /**
     * Computed once, when the class first loads, so fonts installed while the program runs are not
     * listed.
     */
    private static final List<String> SYSTEM_FONT_FAMILY_NAMES = findFontNames();

    private static List<String> findFontNames() {
        final String[] all = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        final List<String> reducedFontSet = new ArrayList<>();

        for (int i = 0; i < all.length; i++) {
            // Size and style are only needed to build a Font; the check depends on which
            // characters the family covers.
            final Font f = new Font(all[i], Font.PLAIN, 12);
            // canDisplayUpTo returns the index of the first character that cannot be displayed, or
            // -1 if all are valid
            if (f.canDisplayUpTo("azAZ09") == -1) {
                reducedFontSet.add(all[i]);
            }
        }

        // Every caller shares this list, so it is read-only.
        return Collections.unmodifiableList(reducedFontSet);
    }

    private FontLoader() {
        // Forbidden
    }

    public static List<String> getFontNames() {
        return SYSTEM_FONT_FAMILY_NAMES;
    }
}
