/*
 * Offers the same IndexServer operations as the web service implementation, but each instance
 * creates its own IndexManager through getNewInstance, so indexers opened here are not shared with
 * the singleton. Queries and documents are decoded through LuceneTools. Search maps failures to
 * QueryException or IndexException, while add and update swallow decoding errors after logging
 * them. The class is package-private and final, and has no WebService annotation.
 */
package com.zalvevio.api.indexserver;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.fulltext.LuceneDocument;
import com.zalvevio.api.base.persistence.fulltext.LuceneQuery;
import com.zalvevio.api.clc.persistence.fulltextsearch.FullTextSearchResult;
import com.zalvevio.api.clc.persistence.fulltextsearch.IndexException;
import com.zalvevio.api.clc.persistence.fulltextsearch.QueryException;

import java.io.IOException;
import java.util.Collection;

import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanQuery;
import org.slf4j.Logger;

/**
 * Implementation of IndexServer that uses its own IndexManager instance.
 */
final class NonSingletonIndexServerImpl implements IndexServer {
	private static final Logger LOGGER = ClcLogger.getLogger(IndexManager.INDEX_SERVER_LOGGER, NonSingletonIndexServerImpl.class);
	/**
	 * Created per instance, so two instances hold separate indexer maps even though both compute
	 * the index root from the same system property.
	 */
	private IndexManager indexManager = IndexManager.getNewInstance();

	@Override
	public FullTextSearchResult[] search(String indexModelId, byte[] serializedquery, int startIndex, int nofItems) throws IndexException, QueryException {
		try {
			LuceneQuery query = LuceneTools.deSerializeQuery(serializedquery);
			FullTextSearchResult[] fullTextResults = indexManager.search(indexModelId, query, startIndex, nofItems);
			return fullTextResults;
		} catch (BooleanQuery.TooManyClauses e) {
			throw new QueryException("Too many results. Try to enter a more precise search query.");
		} catch (ParseException e) {
			throw new QueryException(e.getMessage());
		} catch (ClassNotFoundException e) {
			// The query bytes name a class this JVM cannot load; the stack trace is logged here
			// because the caller only gets the message.
			LOGGER.error("", e);
			throw new QueryException("The index server did not know query class. Maybe there is a mismatch of Lucene versions: " + e.getMessage());
		} catch (IOException e) {
			LOGGER.error("", e);
			throw new IndexException("The index seems to be corrupt. Try again later. Rebuild index if problem persists.");
		}
	}

	@Override
	public void add(String indexModelId, byte[] serializedDocument) {
		try {
			LuceneDocument document = deSerializeDoc(serializedDocument);
			indexManager.add(indexModelId, document);
		}  catch (IOException e) {
			LOGGER.error("", e);
		} catch (ClassNotFoundException e) {
			LOGGER.error("", e);
		}
	}

	@Override
	public void update(String indexModelId, byte[] serializedDocument) {
		try {
			LuceneDocument document = deSerializeDoc(serializedDocument);
			indexManager.update(indexModelId, document);
		}  catch (IOException e) {
			LOGGER.error("", e);
		} catch (ClassNotFoundException e) {
			LOGGER.error("", e);
		}		
	}


	@Override
	public void delete(String indexModelId, String documentId) {
		// IndexManager logs its own I/O errors, so a failed delete is invisible to the caller.
		indexManager.delete(indexModelId, documentId);
	}
	
	/**
	 * Delegates to LuceneTools, so document decoding applies the same class filter as queries.
	 */
	private LuceneDocument deSerializeDoc(byte[] serializedDocument) throws IOException, ClassNotFoundException{
		return LuceneTools.deSerializeDoc(serializedDocument);
	}
	@Override
	public int sizeOfIndex(String indexModelId) {
		return indexManager.sizeOfIndex(indexModelId);
	}
	@Override
	public void clearIndex(String indexModelId) {
		indexManager.clear(indexModelId);
	}
	@Override
	public void deleteIndex(String indexModelId) {
		indexManager.deleteIndex(indexModelId);
	}
	@Override
	public void waitInQueue(String indexModelId) {
		// Only waits if this instance's manager has already created an indexer for the id.
		indexManager.waitInQueue(indexModelId);
	}
	@Override
	public Collection<String> getIndexedModelIds() {
		return indexManager.getIndexModelIds();
	}
	@Override
	public String getLastModification(String indexModelId) {
		return indexManager.getLastModification(indexModelId);
	}
}
