/*
 * Lets callers choose a temporary folder, and by default deleting it removes the folder with all
 * its contents.
 */
package com.zalvevio.referencedata;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public interface TempDirectory {

    File getTempDirectory() throws IOException;

    default void deleteTempDirectory(File tempFolder) throws IOException {
        FileUtils.deleteDirectory(tempFolder);
    }

}
