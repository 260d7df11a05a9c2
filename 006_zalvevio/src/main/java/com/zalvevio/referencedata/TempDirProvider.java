/*
 * Creates download temporary directories; by default, deletion removes the directory recursively
 * with Commons IO.
 */
package com.zalvevio.referencedata;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public interface TempDirProvider {
    File createTempDir() throws IOException;

    default void deleteTempDir(File directory) throws IOException {
        FileUtils.deleteDirectory(directory);
    }
}
