/*
 * Opens a Lucene file-system directory for a folder with SimpleFSLockFactory, which guards index
 * writes with a lock file inside that folder.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.SimpleFSLockFactory;

public final class DirectoryTools {
    
    private DirectoryTools()
    {
        
    }

    public static FSDirectory getDirectory(File dir) throws IOException {
        Path toPath = dir.toPath();
        FSDirectory dire = FSDirectory.open(toPath,  SimpleFSLockFactory.INSTANCE);
        return dire;
    }
}
