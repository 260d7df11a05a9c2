/*
 * Folder object for a recycle bin, built on a persistence container, with no behavior beyond
 * FolderObject.
 */
package com.zalvevio.api.free.datatypes.project;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;

/**
 * SCOPE: Free
 * 
 */
public class RecycleBinObject extends FolderObject {

	private static final long serialVersionUID = -3217548723760912180L;
	
	public RecycleBinObject(PersistenceContainer folder) {
		super(folder);
	}

}
