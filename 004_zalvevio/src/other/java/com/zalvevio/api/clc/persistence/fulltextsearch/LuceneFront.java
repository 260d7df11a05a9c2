package com.zalvevio.api.clc.persistence.fulltextsearch;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Query;

/**
 * Backend for the full-text index; update and delete address documents by object id.
 */
public interface LuceneFront {
    /**
     * Adds a document to the index
     *
     * @param doc document to index
     */
    void add(Document doc) throws LuceneFrontException;

    /**
     * Searches for documents in the index
     *
     * @param q          the query
     * @param startIndex first index
     * @param limit      max number of results
     * @return array, containing the results
     * @throws IndexException if the index can't be read
     * @throws QueryException if there is a problem with the query
     */
    FullTextSearchResult[] search(Query q, int startIndex, int limit) throws IndexException, QueryException,
            LuceneFrontException;

    /**
     * Updates an object in the index.
     *
     * @param doc document to index
     */
    void update(Document doc) throws LuceneFrontException;

    /**
     * Deletes an object from the index.
     *
     * @param id id
     */
    void delete(String id) throws LuceneFrontException;

    /**
     * @return number of documents in the index
     */
    int sizeOfIndex() throws LuceneFrontException;

    void clearIndex() throws LuceneFrontException;

    void waitInQueue() throws LuceneFrontException;
}
