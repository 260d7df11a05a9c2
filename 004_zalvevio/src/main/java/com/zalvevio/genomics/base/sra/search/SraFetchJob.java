/*
 * Tracks one paged SRA search. It keeps the query, database, page size, result limit and download
 * key, and accumulates hits in a list that fetchAll grows by repeatedly calling
 * SraDownloader.attachDetails with this job.
 */
package com.zalvevio.genomics.base.sra.search;

import com.zalvevio.api.clc.search.ncbi.NcbiQueryException;
import com.zalvevio.genomics.base.sra.download.SraDownloader;

import java.util.ArrayList;
import java.util.List;

public final class SraFetchJob {
  private final String query;
  private final String database;
  private int fetchCount; // How many times the search has been fetched
  private final List<SraSearchHit> results;
  private final int pageSize;
  private long limit = 0l;
  private final String downloadKey;

  public SraFetchJob(String q, String db, int pageSize, long limit, final String downloadKey) {
    this.query = q;
    this.database = db;
    this.downloadKey = downloadKey;
    results = new ArrayList<SraSearchHit>();
    fetchCount = 0;
    this.pageSize = pageSize;
    this.limit = limit;
  }

  public List<SraSearchHit> getResults() {
    return results;
  }

  public String getDatabase() {
    return database;
  }

  public synchronized int getFetchCount() {
    return fetchCount;
  }

  /**
   * Each round increments fetchCount. Rounds stop once pageSize hits were added during this call,
   * or once fetchCount*pageSize, computed as long to avoid int overflow, reaches limit. With
   * pageSize 20 and limit 50, at most three rounds run over the job's lifetime (0, 20 and 40 are
   * below 50), and a pageSize of 0 runs none.
   */
  public synchronized void fetchAll() throws SraSearchException, NcbiQueryException {
    int startSize = results.size();
    int currentPageSize = 0;

    // Blocking: fetches until a page worth of new results has been added
    // or the limit is reached.
    while (currentPageSize < pageSize && (long)fetchCount * pageSize  < limit) {
      SraDownloader.attachDetails(this, downloadKey);
      fetchCount++;
      currentPageSize = results.size() - startSize;
    }
  }

  public String getQuery() {
    return query;
  }

  public final int getPageSize() {
    return pageSize;
  }

  public final long getLimit() {
    return limit;
  }


  public void addResults(final List<SraSearchHit> sh) {
    this.results.addAll(sh);
  }
}
