/*
 * Serves a stored file's contents through a read-only local copy: getFile asks the parent
 * container to write its file into the temp directory and returns that copy. If copying fails, it
 * logs the error and falls back to the superclass file.
 */
package com.zalvevio.sql_db_api;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.free.datatypes.project.FileObject;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;

class SqlFileObject extends FileObject {
    private static final long serialVersionUID = -8511841123730156668L;
    private static final Logger LOGGER =  ClcLogger.getLogger(
            ClcLogger.Persistence,SqlFileObject.class
    );    

    public SqlFileObject(final File file) {
        super(file);
    }

    @Override
    public File getFile() {
        try {
            // The parent must be an AbstractSqlPersistenceContainer; any other parent throws
            // ClassCastException, which neither catch below handles.
            AbstractSqlPersistenceContainer container = 
                        (AbstractSqlPersistenceContainer) getParent();

            //Copy file to temp dir and set deleteOnExit()
            File tempDir = FileUtil.getTempDir();
            File tempFile = new File(tempDir, super.getName());
            // Registered before the copy is written, so the temp file is marked for removal at JVM
            // exit even if copying or setReadOnly fails.
            tempFile.deleteOnExit();
            container.copyFileTo(tempFile);
            tempFile.setReadOnly();

            return tempFile;
        } catch (IOException e) {
            //Log the error
            LOGGER.error("", e);
        } catch (PersistenceException e) {
            LOGGER.error("", e);
        }

        // Reached only after an IOException or PersistenceException has been logged.
        return super.getFile();
    }
}
