/*
 * Adapts the LuceneFront API to a remote IndexServer for one index, identified by pmId. Documents
 * and queries are serialized to bytes with LuceneTools before being sent, and every call passes
 * the stored pmId as the index key. Failures from serialization or from the remote call, including
 * a NullPointerException from a null indexServer, are wrapped in LuceneFrontException. The one
 * exception is search, which lets IndexException and QueryException through unchanged.
 */
package com.zalvevio.api.indexserver.clientutil;

import com.zalvevio.api.base.persistence.fulltext.LuceneDocument;
import com.zalvevio.api.base.persistence.fulltext.LuceneQuery;
import com.zalvevio.api.clc.persistence.fulltextsearch.FullTextSearchResult;
import com.zalvevio.api.clc.persistence.fulltextsearch.IndexException;
import com.zalvevio.api.clc.persistence.fulltextsearch.LuceneFront;
import com.zalvevio.api.clc.persistence.fulltextsearch.LuceneFrontException;
import com.zalvevio.api.clc.persistence.fulltextsearch.QueryException;
import com.zalvevio.api.indexserver.IndexServer;
import com.zalvevio.api.indexserver.LuceneTools;

public class LuceneFrontIndexServer implements LuceneFront {

    private IndexServer indexServer;
    private String pmId;

    /**
     * Only stores its arguments; nothing is contacted or checked until a method is called.
     */
    public LuceneFrontIndexServer(final String pmId, final IndexServer indexServer) throws LuceneFrontException {
        this.indexServer = indexServer;
        this.pmId = pmId;
    }


    @Override
    public void add(final LuceneDocument document) throws LuceneFrontException {
        // A null document is silently ignored and nothing is sent to the server.
        if (document == null) {
            return;
        }
        try {
            indexServer.add(pmId, LuceneTools.serializeDocument(document));
        } catch (final Exception e) {
            throw new LuceneFrontException(e);
        }
    }

    @Override
    public void delete(final String resultId) throws LuceneFrontException {
        try {
            indexServer.delete(pmId, resultId);
        } catch (final Exception e) {
            throw new LuceneFrontException(e);
        }
    }

    @Override
    public FullTextSearchResult[] search(final LuceneQuery query, final int firstResult, final int maxResults)
            throws IndexException, QueryException, LuceneFrontException {
        try {
            return indexServer.search(pmId, LuceneTools.serializeQuery(query), firstResult, maxResults);
        } catch (final IndexException e) {
            throw e;
        } catch (final QueryException e) {
            throw e;
        } catch (final Exception e) {
            throw new LuceneFrontException(e);
        }
    }

    @Override
    public int sizeOfIndex() throws LuceneFrontException {
        try {
            return indexServer.sizeOfIndex(pmId);
        } catch (final Exception e) {
            throw new LuceneFrontException(e);
        }
    }

    @Override
    public void update(final LuceneDocument document) throws LuceneFrontException {
        // Same null guard as add: nothing is sent for a null document.
        if (document == null) {
            return;
        }
        try {
            indexServer.update(pmId, LuceneTools.serializeDocument(document));
        } catch (final Exception e) {
            throw new LuceneFrontException(e);
        }
    }


    @Override
    public void clearIndex() throws LuceneFrontException {
        try {
            indexServer.clearIndex(pmId);
        } catch (final Exception e) {
            throw new LuceneFrontException(e);
        }
    }

    @Override
    public void waitInQueue() throws LuceneFrontException {
        try {
            indexServer.waitInQueue(pmId);
        } catch (final Exception e) {
            throw new LuceneFrontException(e);
        }
    }
}
