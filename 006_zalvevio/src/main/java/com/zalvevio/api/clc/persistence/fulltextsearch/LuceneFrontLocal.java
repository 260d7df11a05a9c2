/*
 * LuceneFront for a local index folder that opens the folder through DirectoryTools and delegates
 * each operation to one LuceneIndexer. Writes, size, clearing and waiting go straight to the
 * indexer. search translates Lucene failures into QueryException or IndexException, using pmName
 * in the message. stopIndexing is an extra method outside the interface.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.fulltext.LuceneDocument;
import com.zalvevio.api.base.persistence.fulltext.LuceneQuery;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;

public class LuceneFrontLocal implements LuceneFront {
	private static final Logger LOGGER = ClcLogger.getLogger(
			ClcLogger.Persistence, "LuceneFrontLocal");
	LuceneIndexer queue;
	File dir;
	/**
	 * Used only in the corrupt-index message.
	 */
	private String pmName;

	public LuceneFrontLocal(File dir, String pmName) throws IOException {
		FSDirectory directory = DirectoryTools.getDirectory(dir);
		this.queue = new LuceneIndexer(directory);
		this.dir = dir;
		this.pmName = pmName;
	}

	@Override
	public void add(LuceneDocument doc) {
		this.queue.add(doc);
	}

	@Override
	public void delete(final String persistenceId) {
		this.queue.delete(persistenceId);
	}
	/**
	 * Too many clauses and parse errors are reported as QueryException, since the query text is at
	 * fault; any IOException is logged and reported as a possibly corrupt index naming pmName.
	 */
	@Override
    public FullTextSearchResult[] search(LuceneQuery query, int start, int max)
            throws IndexException, QueryException {
        FullTextSearchResult[] results;
        try {
            results = this.queue.search(query, start, max);
            return results;
        } catch (BooleanQuery.TooManyClauses e) {
            throw new QueryException(
                    "Too many results. Try to enter a more precise search query.");
        } catch (ParseException e) {
            throw new QueryException(e.getMessage());
        } catch (IOException e) {
            LOGGER.error("", e);
            throw new IndexException(
                    "The index for "
                            + this.pmName
                            + " seems to be corrupt. Try again later. Rebuild index if problem persists.");
        }
 
    }
	@Override
	public int sizeOfIndex() {
		return this.queue.getIndexSize();
	}
	@Override
	public void update(LuceneDocument doc) {
		this.queue.update(doc);
	}

	@Override
	public void waitInQueue() {
		this.queue.waitInQueue();
	}

	@Override
	public void clearIndex() {
		this.queue.clear();
	}

	/**
	 * Not part of LuceneFront, so callers need a LuceneFrontLocal reference to stop the indexer.
	 */
	public void stopIndexing() {
		this.queue.stopWaitForDone();
	}
}
