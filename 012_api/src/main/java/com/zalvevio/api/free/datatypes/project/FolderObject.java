/*
 * Wraps a persistence container as a data object: the icon, model and id are all read from the
 * wrapped container, and saving always fails.
 */
package com.zalvevio.api.free.datatypes.project;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.free.datatypes.AbstractClcObject;

import javax.swing.Icon;

public class FolderObject extends AbstractClcObject {
    private static final long serialVersionUID = -5940695026637862802L;
    /**
     * Transient, so Java serialization does not write it; after deserialization or the no-argument
     * constructor it is null, and each getter that reads from it then throws NullPointerException.
     */
    protected transient PersistenceContainer folder;

    public FolderObject(PersistenceContainer folder) {
        this.folder = folder;
        // The container must be non-null here because its name is read immediately.
        getObjectHolder().setName(folder.getName());
    }

    public boolean save() throws PersistenceException {
        // Always throws instead of returning false, so callers must handle the exception.
        throw new PersistenceException(getName() + " is a Folder and cannot be saved!");
    }

    public Icon getIcon() {
        return folder.getIcon();
    }

    public PersistenceContainer getPersistenceContainer() {
        return folder;
    }

    public PersistenceModel getPersistenceModel() {
        return folder.getPersistenceModel();
    }

    public String getClassKey() {
        return "com.zalvevio.api.common.datatypes.project.FolderObject";
    }

    public FolderObject() {}

    
    public String getId() {
    	return getPersistenceContainer().getId();
    }
    

}
