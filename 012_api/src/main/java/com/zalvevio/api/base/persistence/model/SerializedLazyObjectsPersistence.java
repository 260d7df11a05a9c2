/*
 * Stores and fetches serialized lazy objects as byte arrays, each keyed by a main id plus an
 * integer lazy reference id, next to start/commit pairs for updating or inserting holders with a
 * LuceneDocument.
 */
package com.zalvevio.api.base.persistence.model;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.fulltext.LuceneDocument;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;

/**
 * Interface to be implemented by Persistence of a ClassFilePersistenceModel(?)
 */
public interface SerializedLazyObjectsPersistence {

    void commitUpdate(String mainId, LuceneDocument doc, int lazyId) throws PersistenceException;

    void commitInsert(String insertBefore, LuceneDocument doc, int lazyId) throws PersistenceException;
    
    boolean startInsertBefore(ClcObjectHolder holder, PersistenceStructure insertBefore) throws PersistenceException;

    void startUpdate(ClcObjectHolder clcObjectHolder) throws PersistenceException;

    /**
     * Unlike the other methods, fetch failures surface as the unchecked
     * PersistenceExceptionUnchecked.
     */
    byte[] fetchLazyByteArray(String id, int lazyRefId) throws PersistenceExceptionUnchecked;

    /**
     * Same argument shape that PersistenceUtil.addAllLazyChildren passes to a model's
     * addLazyObject.
     */
    void addLazyObject(byte[] byteArray, String mainRefId, int lazyRefId) throws PersistenceException;

	
}
