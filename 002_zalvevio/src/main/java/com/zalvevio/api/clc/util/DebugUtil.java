/*
 * Forwards debug text to the root logger, but only when the JVM was started with debug=true.
 */
package com.zalvevio.api.clc.util;

import com.zalvevio.api.base.logging.ClcLogger;

import org.slf4j.Logger;

public class DebugUtil {

    private static final Logger LOGGER = ClcLogger.Root;

    /** Set with {@code -Ddebug=true} */
    private static final boolean DEBUG = System.getProperty("debug","false").equals("true");

    public static void debug(String debugString) {
        // The flag is read once at class load, so later property changes are ignored.
        if (DEBUG) {
            LOGGER.debug(debugString);
        }
    }

}
