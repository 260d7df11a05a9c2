/*
 * Declares the remote index operations, each addressed by an index model id. Documents and queries
 * cross the service boundary as serialized bytes, which LuceneTools produces and reads.
 */
package com.zalvevio.api.indexserver;

import com.zalvevio.api.clc.persistence.fulltextsearch.FullTextSearchResult;
import com.zalvevio.api.clc.persistence.fulltextsearch.IndexException;
import com.zalvevio.api.clc.persistence.fulltextsearch.QueryException;

import java.util.Collection;

import javax.jws.WebService;

/**
 * A service that can index Lucene documents remotely and answer queries
 *
 */
@WebService
public interface IndexServer {
    void add(String indexModelId, byte[] serializedDocument);
	/**
	 * Search is the only operation that declares checked exceptions, so it is the only one
	 * reporting failures to the caller.
	 */
	FullTextSearchResult[] search(String indexModelId, byte[] serializedquery,
			int startIndex, int nofItems) throws IndexException,
			QueryException;
    void update(String indexModelId, byte[] serializedDocument);
    void delete(String indexModelId, String documentId);
    int sizeOfIndex(String indexModelId);
    void clearIndex(String indexModelId);
    void waitInQueue(String indexModelId);
	Collection<String> getIndexedModelIds();
    String getLastModification(String indexModelId);
	void deleteIndex(String indexModelId);
}
