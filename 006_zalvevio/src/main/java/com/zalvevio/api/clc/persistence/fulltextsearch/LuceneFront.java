/*
 * Contract for a full-text index over persistence elements: adding, updating and deleting
 * documents by persistence id, paged search, index size, clearing, and waiting for queued index
 * requests.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch;

import com.zalvevio.api.base.persistence.fulltext.LuceneDocument;
import com.zalvevio.api.base.persistence.fulltext.LuceneQuery;

public interface LuceneFront {

	public abstract void add(LuceneDocument doc) throws LuceneFrontException;

	/**
	 * start is the zero-based offset into the ranked hits and max the largest number of results to
	 * return.
	 */
	public abstract FullTextSearchResult[] search(LuceneQuery query, int start,
			int max) throws IndexException, QueryException,
			LuceneFrontException;

	public abstract void update(LuceneDocument doc) throws LuceneFrontException;

	public abstract void delete(String persistenceId) throws LuceneFrontException;

	public abstract int sizeOfIndex() throws LuceneFrontException;

	public abstract void clearIndex() throws LuceneFrontException;

	/**
	 * Waits for the queued index requests.
	 */
	public abstract void waitInQueue() throws LuceneFrontException;
}
