/*
 * Folder object whose icon is taken from the wrapped persistence model instead of FolderObject's
 * own getIcon.
 */
package com.zalvevio.api.free.datatypes.project;

import com.zalvevio.api.base.persistence.model.PersistenceModel;

import javax.swing.Icon;

/**
 * SCOPE: Free
 * 
 */
public class LocationObject extends FolderObject {

	private static final long serialVersionUID = -3948215069994029180L;

	public LocationObject(PersistenceModel folder) {
		super(folder);
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.datatypes.project.FolderObject#getIcon()
	 */
	@Override
	public Icon getIcon() {
		// folder is the model passed to the constructor and held by FolderObject.
		return folder.getIcon();
	}

}
