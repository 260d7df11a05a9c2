package com.zalvevio.cloud.db.api;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;

/**
 * Provider of persistence containers.
 */
public interface ContainerProvider {

    /**
     * Get the persistence container for the given string
     */
    public PersistenceContainer getContainer(String string);

}
