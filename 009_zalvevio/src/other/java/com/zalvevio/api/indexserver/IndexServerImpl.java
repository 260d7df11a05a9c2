/*
 * Web service endpoint that rebuilds serialized Lucene queries and documents through LuceneTools
 * and passes them, with the index model id, to one IndexManager shared by the whole process.
 * Search maps each failure kind to a QueryException or IndexException for the caller, while add
 * and update only print deserialization failures and return normally. The remaining operations
 * delegate straight to the manager.
 */
package com.zalvevio.api.indexserver;

import com.zalvevio.api.clc.persistence.fulltextsearch.IdScore;
import com.zalvevio.api.clc.persistence.fulltextsearch.IndexException;
import com.zalvevio.api.clc.persistence.fulltextsearch.QueryException;

import java.io.IOException;
import java.util.Collection;

import javax.jws.WebService;

import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

@WebService
public class IndexServerImpl implements IndexServer {

	
	/**
	 * Static, so every endpoint instance in the class loader uses the same manager, set once in
	 * the static block.
	 */
	private static IndexManager indexManager;
	
	/**
	 * Index 0 is the message for I/O failures, 1 for too many boolean clauses, and 2 is the prefix
	 * placed before a class-not-found message.
	 */
	private static final String[] errorMessages = new String[]{decode(""), decode(""), decode("")};

	static {
		// Runs at class load, so IndexManager.getInstance() is called before any request is
		// served.
		indexManager = IndexManager.getInstance();
	}

	// strings are stored XOR-encoded with a five-step key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 39;
				break;
			case 1:
				mask = 49;
				break;
			case 2:
				mask = 43;
				break;
			case 3:
				mask = 12;
				break;
			default:
				mask = 92;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	/* (non-Javadoc)
	 * @see com.zalvevio.api.indexserver.IndexServer#search(java.lang.String, byte[], int, int)
	 */
	public IdScore[] search(final String indexModelId, final byte[] luceneQuery, int start, int maxResult) throws IndexException, QueryException {
		Query query = null;
		
		try {
			// deserialize end invoke search in lucene search engine
			query = LuceneTools.deSerializeQuery(luceneQuery);
			// start and maxResult are passed on without checks; how they page the hits is decided
			// by IndexManager.
			return indexManager.search(indexModelId, query, start ,maxResult);
		} catch (BooleanQuery.TooManyClauses tmc) {

			// Lucene raises TooManyClauses when a boolean query grows past its clause limit; it
			// becomes a QueryException with a fixed text.
			throw new QueryException(errorMessages[1]);
		} catch (ParseException pe) {
			throw new QueryException(pe.getMessage()); 
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new QueryException(errorMessages[2] + e.getMessage());
		} catch (java.io.IOException e) {
			e.printStackTrace();
			// Also catches InvalidClassException from the LuceneTools class filter, since it is an
			// IOException, so a rejected class is reported as an index error, not a query error.
			throw new IndexException(errorMessages[0]);
		}
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.indexserver.IndexServer#add(java.lang.String, byte[])
	 */
	public void add(String indexModelId, byte[] serializedDocument) {
		try {
			Document document = LuceneTools.deSerializeDoc(serializedDocument);
			// On any deserialization failure the exception is only printed; the caller sees a
			// normal return and nothing is added.
			indexManager.add(indexModelId, document);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.indexserver.IndexServer#update(java.lang.String, byte[])
	 */
	public void update(String indexModelId, byte[] serializedDocument) {
		try {
			Document document = LuceneTools.deSerializeDoc(serializedDocument);
			// As in add, failures are printed and swallowed, so the index stays unchanged without
			// the caller being told.
			indexManager.update(indexModelId, document);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.indexserver.IndexServer#delete(java.lang.String, java.lang.String)
	 */
	public void delete(String indexModelId, String objectId) {
		indexManager.delete(indexModelId, objectId);
	}

	public int sizeOfIndex(String indexModelId) {
		return indexManager.sizeOfIndex(indexModelId);
	}

	public void clearIndex(String indexModelId) {
		indexManager.clear(indexModelId);
	}
	
	public void deleteIndex(final String indexModelId) {
		indexManager.deleteIndex(indexModelId);
	}

	public void waitInQueue(final String indexModelId) {
		indexManager.waitInQueue(indexModelId);
	}

	public Collection<String> getIndexedModelIds() {
		return indexManager.getIndexModelIds();
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.indexserver.IndexServer#getLastModification(java.lang.String)
	 */
	public String getLastModification(String indexModelId) {
		return indexManager.getLastModification(indexModelId);
	}

	
}
