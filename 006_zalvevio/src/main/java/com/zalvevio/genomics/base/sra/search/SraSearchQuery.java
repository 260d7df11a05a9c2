/*
 * Tracks one paged SRA search whose server-side result set is identified by the web environment
 * and query key, and collects its results in a growing list. fetchPage calls SraTools.search with
 * this object and the API key, then measures how much the data list grew, so it relies on the
 * search call adding results through addResultData. The page counter advances once per search
 * call. fetchPage and getPage are synchronized, but getData and addResultData are not.
 */
package com.zalvevio.genomics.base.sra.search;

import com.zalvevio.api.clc.search.ncbi.NcbiQueryException;
import com.zalvevio.genomics.base.sra.download.SraTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Instances of this class represent a query against the SRA database and contain results.
 * 
 */
public final class SraSearchQuery {

	private final String webEnvironment;
	private final String queryKey;
	private int page;
	private final List<SraSearchResultObject> data;
	private final int resultsPerPage;
	/**
	 * The zero initializer is always overwritten by the constructor.
	 */
	private long totalResults = 0;

	private final String ncbiApiKey;

	public SraSearchQuery(String webEnvironment, String queryKey, int resultsPerPage, long totalResults, String ncbiApiKey) {
		this.webEnvironment = webEnvironment;
		this.queryKey = queryKey;
		this.ncbiApiKey = ncbiApiKey;
		// The list starts empty and only grows, and getData hands out this live list rather than a
		// copy.
		this.data = new ArrayList<SraSearchResultObject>();
		this.page = 0;
		this.resultsPerPage = resultsPerPage;
		this.totalResults = totalResults;
	}

	public List<SraSearchResultObject> getData() {
		return data;
	}

	public String getQueryKey() {
		return queryKey;
	}

	public synchronized int getPage() {
		return page;
	}

	/**
	 * Keeps fetching pages until at least resultsPerPage new results have arrived in this call, or
	 * until page*resultsPerPage reaches totalResults. For example, with 20 per page and 50 total,
	 * pages 0 to 2 can be fetched, and at page 3 the check 60 >= 50 stops the loop. A page that
	 * adds fewer than 20 results makes the loop continue to the next page. The cast to long keeps
	 * the product from overflowing int.
	 */
	public synchronized void fetchPage() throws SraSearchException, NcbiQueryException {
		int size = data.size();
		int fetchedRuns = 0;
		while (fetchedRuns < resultsPerPage && (((long) page) * resultsPerPage) < totalResults) {
			SraTools.search(this, ncbiApiKey);
			// page is only incremented after search returns, so if search throws, the same page is
			// requested again on the next call.
			page++;
			fetchedRuns = data.size() - size;
		}
	}

	public String getWebEnvironment() {
		return webEnvironment;
	}

	public final int getResultsPerPage() {
		return resultsPerPage;
	}

	public final long getTotalResults() {
		return totalResults;
	}

	public void addResultData(List<SraSearchResultObject> elements) {
		data.addAll(elements);
	}
}
