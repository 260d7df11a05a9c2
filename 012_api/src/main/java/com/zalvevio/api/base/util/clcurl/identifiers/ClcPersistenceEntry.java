/*
 * Holds a persistence model name and an object path. The list is stored and returned by reference,
 * not copied, so later changes to it show through getObjectPath.
 */
package com.zalvevio.api.base.util.clcurl.identifiers;

import java.util.List;

public class ClcPersistenceEntry {
    private String persistenceModel;
    private List<String> objectPath;
    
    public ClcPersistenceEntry(String persistence, List<String> objectPath) {
        this.persistenceModel = persistence;
        this.objectPath = objectPath;
    }
    
    /**
     * @return the persistenceModel
     */
    public String getPersistenceModel() {
        return persistenceModel;
    }

    /**
     * @return the objectPath
     */
    public List<String> getObjectPath() {
        return objectPath;
    }

}
