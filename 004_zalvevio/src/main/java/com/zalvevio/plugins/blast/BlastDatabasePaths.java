package com.zalvevio.plugins.blast;

import com.zalvevio.api.base.tools.Platform;

import java.io.File;

/**
 * This class contains helper methods for getting standard BLAST database paths.
 *
 *
 */
public final class BlastDatabasePaths {

    private BlastDatabasePaths() {
    }

    /**
     * Gets the full path to the default BLAST directory
     *
     * @return The full path to the default BLAST directory
     */
    public static String getDefaultDatabaseDirectory() {
        final String userHomePath = System.getProperty("user.home");
        File f = new File(userHomePath);
        final String fs = Platform.getFileSeparator();
        // When isWindowsVista is false on Windows, the directory is under "My Documents".
        // Otherwise CLCdatabases sits directly in the home directory.
        if (Platform.getCurrentPlatform() == Platform.WINDOWS) {
            File returnedFile;
            if (!Platform.isWindowsVista()) {
                returnedFile = new File(userHomePath + fs + "My Documents" + fs  + "CLCdatabases");
            } else {
                returnedFile = new File(userHomePath + fs + "CLCdatabases");
            }
            return returnedFile.getAbsolutePath();
        } else {
            return new File(userHomePath + fs + "CLCdatabases").getAbsolutePath();
        }
    }
}
