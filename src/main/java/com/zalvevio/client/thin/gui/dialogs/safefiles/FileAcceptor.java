/*
 * Enumerates the three choices: only files, files and directories, or only directories.
 */
package com.zalvevio.client.thin.gui.dialogs.safefiles;

public enum FileAcceptor {
    ONLY_FILES, FILES_AND_DIRECTORIES, ONLY_DIRECTORIES;
}
