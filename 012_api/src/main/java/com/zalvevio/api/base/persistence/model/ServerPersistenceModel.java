/*
 * Adds server-only operations to PersistenceModel: host name and port, a remote index rebuild, and
 * fetching an item as a FileObject by id prefix.
 */
package com.zalvevio.api.base.persistence.model;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.project.FileObject;

/**
 * Interface with methods specific to server models
 */
public interface ServerPersistenceModel extends PersistenceModel {

    void rebuildIndexRemote();
    
    String getServerHostname();
    
    int getServerPort();
    
    FileObject fetchAsFileObject(String idPrefix) throws PersistenceException;

}
