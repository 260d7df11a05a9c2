/*
 * Public front for one LuceneIndexQueueHandlerThread. Write calls skip null input and are passed
 * on as queued elements, while searches go through the handler's current IndexSearcher. The
 * constructor starts the worker before it queues anything. stopWaitForDone drains the queue, stops
 * the worker and waits for the thread to end.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch;

import com.zalvevio.api.base.persistence.fulltext.LuceneDocument;
import com.zalvevio.api.base.persistence.fulltext.LuceneQuery;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;

public final class LuceneIndexer {
	private final LuceneIndexQueueHandlerThread indexer;
	private FSDirectory directory;

	public LuceneIndexer(FSDirectory indexDir) throws IOException {
		directory = indexDir;

		// All index writing is done by a separate queue handler thread.
		indexer = new LuceneIndexQueueHandlerThread(directory);
		// The worker must already be running here, because indexAndWait below blocks until it
		// processes a milestone.
		indexer.start();
		// Create an empty index if the index directory is empty
		File[] indexFiles = indexDir.getDirectory().toFile().listFiles();
		// A directory that is empty or cannot be listed gets a dummy document, committed and then
		// deleted, so later reader opens find an index.
		if (indexFiles == null || indexFiles.length == 0) {
			createEmptyIndexIfNonExisting();
		}
	}

	private void createEmptyIndexIfNonExisting() {
		LuceneDocument dummy = new LuceneDocument();
		// The dummy carries both id and idterm, so delete("dummy") matches it through the idterm
		// term.
		dummy.addField(LuceneDocument.LuceneFieldType.TEXT, "id", "dummy", false);
		dummy.addField(LuceneDocument.LuceneFieldType.STRING, "idterm", "dummy", false);
		dummy.addField(LuceneDocument.LuceneFieldType.TEXT, "name", "dummy", false);
		indexer.indexAndWait(dummy.getDocument());
		delete("dummy");
	}

	public void clear() {
		indexer.clear();
	}

	public void add(LuceneDocument document) {
		if (document != null) {
			indexer.add(document.getDocument());
		}
	}

	public void update(LuceneDocument document) {
		if (document != null) {
			indexer.update(document.getDocument());
		}
	}

	public void delete(String persistenceId) {
		// Null and empty ids are ignored rather than queued.
		if (persistenceId != null && persistenceId.length() > 0) {
			indexer.delete(persistenceId);
		}
	}

	public void waitInQueue() {
		indexer.waitInQueue();
	}

	public int getIndexSize() {
		return indexer.getIndexSize();
	}

	public FullTextSearchResult[] search(LuceneQuery query, int start, int max)
			throws CorruptIndexException, IOException, ParseException {
		// The searcher may be reopened here, so results reflect the last commit, not writes still
		// queued.
		IndexSearcher indexSearcher = indexer.getIndexSearcher();
		return DirectorySearcher.search(indexSearcher, query, start, max);
	}

	public void stopWaitForDone() {
		// The milestone first makes every queued write committed; join then waits for the stop
		// element to close the writer.
		waitInQueue();
		indexer.stopIndex();
		try {
			indexer.join();
		} catch (InterruptedException e) {
			// just return
		}
	}

}
