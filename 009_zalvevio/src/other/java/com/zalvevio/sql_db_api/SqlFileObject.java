package com.zalvevio.sql_db_api;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.free.datatypes.project.FileObject;

import java.io.File;
import java.io.IOException;

/**
 * An object used to represent a file in the database. It copies the file to a temporary folder before returning it.
 * 
 */
class SqlFileObject extends FileObject {
    private static final long serialVersionUID = -8511841123730156668L;
    /**
     * Creates a FileObject from a file
     * 
     * @param file
     *            the file to base the object on
     */
    public SqlFileObject(File file) {
        super(file);
    }

    /**
     * @see com.zalvevio.api.free.datatypes.project.FileObject#getFile()
     */
    @Override
    public File getFile() {
        try {
            // Copy the file to temp folder before returning
            AbstractSqlPersistenceContainer container = (AbstractSqlPersistenceContainer) getParent();

            File path2 = FileUtil.getTempDir();
            String name2 = super.getName();
            File reTempFile = new File(path2, name2);
            reTempFile.deleteOnExit();
            container.copyFileTo(reTempFile);

            // Don't allow writes to this file
            reTempFile.setReadOnly();
            return reTempFile;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (PersistenceException e) {
            e.printStackTrace();
        }
        return super.getFile();
    }

}
