package com.zalvevio.base.algo.pfam;

import com.zalvevio.api.base.misc.Cleanupable;

import java.io.File;

/**
 * Deletes one file on cleanup; a null file is ignored.
 */
final class TemporaryFileCleanup implements Cleanupable
{
    public TemporaryFileCleanup(File file)
    {
        this.file = file;
    }

    public File getFile()
    {
        return file;
    }

    final File file;

    @Override
    public void cleanup()
    {
        if (file != null && !file.delete()) {
            // Deleting failed now, so try again when the JVM exits.
            file.deleteOnExit();
        }
    }
}
