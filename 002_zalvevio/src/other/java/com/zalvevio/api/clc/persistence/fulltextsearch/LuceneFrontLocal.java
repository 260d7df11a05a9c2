/*
 * Keeps a Lucene full-text index in a local directory. Additions, updates, deletions and clearing
 * go to an IndexDocumentQueue built over that directory, and waitInQueue and sizeOfIndex also ask
 * that queue. Each search opens the directory again and runs through DirectorySearcher. Lucene
 * failures during a search are turned into the application's QueryException or IndexException.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch;

import com.zalvevio.api.base.logging.ClcLogger;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;

public class LuceneFrontLocal implements LuceneFront {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, "LuceneFrontLocal");

	IndexDocumentQueue queue;
	File               dir;

	public LuceneFrontLocal(File dir) throws IOException {
		FSDirectory dir2 = DirectoryTools.getDirectory(dir);
		queue = new IndexDocumentQueue(dir2);
		this.dir = dir;
	}

	public void add(Document doc) {
		queue.add(doc);
	}

	public void delete(String deleteIds) {
		queue.delete(deleteIds);
	}

	/**
	 * A directory with no index yet gives an empty result rather than an error, so searching
	 * before anything was written is harmless.
	 */
	public IdScore[] search(Query query, int start, int length) throws IndexException, QueryException {
		try{
			FSDirectory fsDir = DirectoryTools.getDirectory(dir);
			if(! IndexReader.indexExists(fsDir))
				return new IdScore[0];
      return DirectorySearcher.search(fsDir, query, start, length);
    }catch (BooleanQuery.TooManyClauses tmc) {
			throw new QueryException("Too many results. Try to enter a more precise search query.");
		}catch (ParseException pe) {
			throw new QueryException(pe.getMessage());
		}catch (IOException ioe) {
			LOGGER.error("", ioe);
			throw new IndexException("The index seems to be corrupt. Try again later. Rebuild index if problem persists.");
		}

	}

	public int sizeOfIndex() {
		return queue.sizeOfIndex();
	}

	public void update(Document doc) {
		queue.update(doc);
	}

	public void waitInQueue() {
		queue.waitInQueue();
	}

	public void clearIndex() {
		queue.clear();
	}

}
