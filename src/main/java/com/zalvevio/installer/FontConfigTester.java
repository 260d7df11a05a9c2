package com.zalvevio.installer;

import com.zalvevio.api.base.tools.Platform;

import java.awt.GraphicsEnvironment;

/**
 * Tells whether the fontconfig package, which Java needs on Linux to find any font, is missing.
 */
public final class FontConfigTester {

    private FontConfigTester() {
    }

    /**
     * On Linux, asks Java for the installed font families: without fontconfig, or without any font,
     * the font setup fails or finds none. Other systems do not use fontconfig, so nothing is
     * missing there.
     */
    public static boolean isFontConfigMissing() {
        if (!Platform.isLinux()) {
            return false;
        }
        try {
            String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
            return families == null || families.length == 0;
        } catch (Exception | Error e) {
            // The JDK's font configuration throws an error (such as UnsatisfiedLinkError) when
            // the fontconfig library cannot be loaded.
            return true;
        }
    }
}
