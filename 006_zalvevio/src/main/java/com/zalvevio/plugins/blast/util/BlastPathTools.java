/*
 * Builds BLAST database path strings. One method quotes a path for use on a command line, using a
 * different form on Windows. The other finds the default database folder under the user's home
 * directory.
 */
package com.zalvevio.plugins.blast.util;

import com.zalvevio.api.base.tools.Platform;

import java.io.File;

/**
 * Tools for managing the paths of blast databases
 *
 *
 */
public final class BlastPathTools {
    private BlastPathTools() {
    }

    /**
     * On other systems the path is simply wrapped once, so /data/db becomes "/data/db" with the
     * quotes included.
     */
    public static String getOSSpecificBlastDatabasePath(String rawPath) {
        // On Windows the path is quoted twice, with the inner quotes escaped
        if (Platform.isWindows()) {
            return "\"\\\"" + rawPath + "\\\"\"";
        }
        else {
            return "\"" + rawPath + "\"";
        }
    }

    public static String getDefaultDBPath() {
        String currentPath = System.getProperty("user.home");
        File sysFile = new File(currentPath);
        String sep = Platform.getFileSeparator();
        // On Windows, if isWindowsVista is false the folder goes under "My Documents". If it is
        // true, and on all other platforms, the folder goes directly under the home directory.
        if (Platform.getCurrentPlatform() == Platform.WINDOWS) {
            if (!Platform.isWindowsVista()) {
                sysFile = new File(currentPath + sep + "My Documents" + sep + "CLCdatabases");
            }
            else {
                sysFile = new File(currentPath + sep + "CLCdatabases");
            }
            return sysFile.getAbsolutePath();
        }
        sysFile = new File(currentPath + sep + "CLCdatabases");
        return sysFile.getAbsolutePath();
    }
}
