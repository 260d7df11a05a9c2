/*
 * Supplies a temporary directory named by the given subfolder, resolved through
 * FileUtil.getTempDir on every call rather than cached.
 */
package com.zalvevio.referencedata;

import com.zalvevio.api.base.util.FileUtil;

import java.io.File;
import java.io.IOException;

public class NamedTempDirectory implements TempDirectory {

    private final String subdirName;

    public NamedTempDirectory(String subdirName) {
        this.subdirName = subdirName;
    }

    @Override
    public File getTempDirectory() throws IOException {
        return FileUtil.getTempDir(subdirName);
    }

}
