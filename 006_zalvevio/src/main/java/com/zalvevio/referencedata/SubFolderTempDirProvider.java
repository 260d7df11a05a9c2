/*
 * Supplies download temporary directories by passing the enclosing directory given at construction
 * to FileUtil.getTempDir, and keeps the interface's recursive delete.
 */
package com.zalvevio.referencedata;

import com.zalvevio.api.base.util.FileUtil;

import java.io.File;
import java.io.IOException;

public class SubFolderTempDirProvider implements TempDirProvider {
    private final String enclosingDir;

    public SubFolderTempDirProvider(String enclosingDir) {
        this.enclosingDir = enclosingDir;
    }

    @Override
    public File createTempDir() throws IOException {
        return FileUtil.getTempDir(enclosingDir);
    }
}
