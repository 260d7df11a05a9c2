/*
 * Gives a server file object a local, read-only copy by exporting it from its parent container
 * into a temp directory, and keeps that copy until clearCache deletes it. The copy and its
 * directory are marked for deletion when the JVM exits.
 */
package com.zalvevio.api.server.persistence;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.free.datatypes.project.FileObject;

import java.io.File;
import java.io.IOException;

public class CheckedOutFileUtil
{
    private File checkedOutFile = null;

    public File getFile(FileObject fileObject) throws IOException, PersistenceException {
        // Check if already checked out
        if (checkedOutFile != null && checkedOutFile.exists() ) {
            return checkedOutFile;
        }
        File dir = FileUtil.getTempDir();
        dir.deleteOnExit();
        // The parent must be an AbstractServerPersistenceContainer, or this cast throws
        // ClassCastException.
        AbstractServerPersistenceContainer parent = (AbstractServerPersistenceContainer)fileObject.getParent();
        checkedOutFile =  parent.export(fileObject, dir, null);
        checkedOutFile.deleteOnExit();
        checkedOutFile.setReadOnly();
        return checkedOutFile;
    }

    public void clearCache()
    {
        if (checkedOutFile != null)
        {
            checkedOutFile.delete();
            // Clearing the field makes the next getFile export again.
            checkedOutFile = null;
        }
    }
}
