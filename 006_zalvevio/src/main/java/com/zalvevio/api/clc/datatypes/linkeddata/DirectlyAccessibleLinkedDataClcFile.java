package com.zalvevio.api.clc.datatypes.linkeddata;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.persistence.filemodel.DirectlyAccessibleClcFile;

import java.io.File;
import java.nio.file.Path;

/**
 * A directly accessible version of a ClcFile of a LinkedDataClcObject.
 */
public class DirectlyAccessibleLinkedDataClcFile extends DirectlyAccessibleClcFile {

    /**
     * Creates a DirectlyAccessibleFile from an object. In this implementation
     * makeLocalCopy is called immediately if the linked folder does not exist yet.
     * @param obj
     * @throws PersistenceException
     */
    public DirectlyAccessibleLinkedDataClcFile(final LinkedDataClcObject obj) throws PersistenceException {
        super(obj);
        setupLinkedData();
    }

        
    /**
     * Extracts a local copy only when the linked folder next to the local CLC file is missing. An
     * existing folder is used as it is.
     */
    private void setupLinkedData() throws PersistenceException {
        
        Path filepath = this.getLocalClcFilename();
        // Folder holding the linked files
        File linkedFolder = LinkedDataClcObjectUtils.getLinkedFolder(filepath).toFile();
        
        if (!linkedFolder.exists()) {
            // Linked data not extracted yet
            this.makeLocalCopy();
        }
        
    }
    
}
