/*
 * Package-private IndexServer that behaves like IndexServerImpl but owns a separate IndexManager
 * from getNewInstance(), so its indexes are kept apart from the shared manager and from other
 * instances. Serialized documents and queries are rebuilt through LuceneTools, including its class
 * filter, and handed to this instance's manager with the index model id. Search turns failures
 * into QueryException or IndexException; add and update print them and return.
 */
package com.zalvevio.api.indexserver;

import com.zalvevio.api.clc.persistence.fulltextsearch.IdScore;
import com.zalvevio.api.clc.persistence.fulltextsearch.IndexException;
import com.zalvevio.api.clc.persistence.fulltextsearch.QueryException;

import java.io.IOException;
import java.util.Collection;

import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * Use an separate index manager for this instance
 */
/*package*/ final class NonSingletonIndexServerImpl implements IndexServer {

	/**
	 * Created per instance at construction, unlike the static shared manager in IndexServerImpl.
	 */
	private IndexManager indexManager = IndexManager.getNewInstance();
	
	public void add(String indexModelId, byte[] serializedDocument) {
		try {
			// A deserialization failure is printed and swallowed; the caller gets a normal return
			// and nothing is added.
			Document document = deSerializeDoc(serializedDocument);
			indexManager.add(indexModelId, document);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void delete(String indexModelId, String objectId) {
		indexManager.delete(indexModelId, objectId);
	}

	public Collection<String> getIndexedModelIds() {
		return indexManager.getIndexModelIds();
	}

	public void update(String indexModelId, byte[] serializedDocument) {
		try {
			Document document = deSerializeDoc(serializedDocument);
			// Same handling as add: failures leave the index unchanged and are not reported to the
			// caller.
			indexManager.update(indexModelId, document);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

    /**
     * Only delegates, so the package-prefix check in LuceneTools applies to documents read here
     * too.
     */
    private Document deSerializeDoc(byte[] docAsArray) throws IOException, ClassNotFoundException {
        Document doc = LuceneTools.deSerializeDoc(docAsArray);
        return doc;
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
	
	/**
	 * The order differs from IndexServerImpl: here 0 is the class-not-found prefix, 1 the I/O
	 * failure message and 2 the too-many-clauses message.
	 */
	private static final String[] errorMessages = new String[]{decode(""), decode(""), decode("")};

	// strings are stored XOR-encoded with a five-step key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 52;
				break;
			case 1:
				mask = 80;
				break;
			case 2:
				mask = 42;
				break;
			case 3:
				mask = 23;
				break;
			default:
				mask = 74;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public IdScore[] search(String indexModelId, byte[] luceneQuery, int start, int maxResult) throws IndexException, QueryException {
		Query query = null;
		
		try {
			// deserialize end invoke search in lucene search engine
			query = LuceneTools.deSerializeQuery(luceneQuery);
			return indexManager.search(indexModelId, query, start ,maxResult);
		} catch (BooleanQuery.TooManyClauses tmc) {
			// Raised when a boolean query exceeds Lucene's clause limit; reported as a query
			// problem.
			throw new QueryException(errorMessages[2]);
		} catch (ParseException pe) {
			throw new QueryException(pe.getMessage());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new QueryException(errorMessages[0] + e.getMessage());
		} catch (java.io.IOException e) {
			e.printStackTrace();
			// InvalidClassException from the LuceneTools filter is an IOException, so a refused
			// class in the query bytes lands here as an index error.
			throw new IndexException(errorMessages[1]);
		}
	}

	public void waitInQueue(final String indexModelId) {
		indexManager.waitInQueue(indexModelId);
	}

	public String getLastModification(String indexModelId) {
		return indexManager.getLastModification(indexModelId);
	}
}
