package com.zalvevio.api.clc.datatypes.linkeddata;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.persistence.filemodel.DirectlyAccessibleClcFile;

import java.io.File;

/** ClcFile
 * with linked data in a folder
 */
public class DirectlyAccessibleLinkedDataClcFile extends DirectlyAccessibleClcFile {
	
	
	/** Create a new DirectlyAccessibleLinkedDataClcFile for the provided linked data object */
	public DirectlyAccessibleLinkedDataClcFile(LinkedDataClcObject referenceObject) throws PersistenceException {
		super(referenceObject);
		// This runs after super, which provides the local file name the linked folder is derived
		// from.
		setupLinkedData();
	}
	
	/**
	 * Put files into the local clcobject filename temp folder for this file,
	 * where the tags say they should be.
	 * 
	 * @throws PersistenceException
	 */
	private void setupLinkedData() throws PersistenceException {
		//make a local copy unless the linked folder already exists

		File f = LinkedDataClcObjectUtils.getLinkedFolder(getLocalClcFilename()).toFile();
		if (!f.exists()) {
			// An existing linked folder is reused as it is. Only a missing one triggers a local
			// copy.
			makeLocalCopy();
		}
	}
}
