package com.zalvevio.api.clc.persistence.fulltextsearch;

import com.zalvevio.api.base.persistence.PersistenceException;

/**
 * Implemented by persistence objects kept in a full-text index.
 */
public interface LuceneEnabled {
    /**
     * This method will block until all items have finished indexing.
     * @throws PersistenceException
     */
    void waitForIndexThreadsToFinish() throws PersistenceException;
}
