/*
 * Supplies FileUtil's general temporary directory through one shared instance, unlike
 * NamedTempDirectory, which adds a named subfolder.
 */
package com.zalvevio.referencedata;

import com.zalvevio.api.base.util.FileUtil;

import java.io.File;
import java.io.IOException;

public class SystemTempDirectory implements TempDirectory {

    public static final TempDirectory instance = new SystemTempDirectory();

    @Override
    public File getTempDirectory() throws IOException {
        return FileUtil.getTempDir();
    }

}
