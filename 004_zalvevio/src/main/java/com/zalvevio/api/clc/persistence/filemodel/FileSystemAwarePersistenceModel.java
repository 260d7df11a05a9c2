package com.zalvevio.api.clc.persistence.filemodel;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;

import java.io.File;

/**
 * A PersistenceModel implementing this interface exposes that it can provide files based on a PersistenceStructure given to it.
 */
public interface FileSystemAwarePersistenceModel
{
    boolean isFileSystemPersistenceModel();


    /**
     * Returns the file on disk that backs the given structure.
     */
    java.io.File getFile(PersistenceStructure structure);
}
