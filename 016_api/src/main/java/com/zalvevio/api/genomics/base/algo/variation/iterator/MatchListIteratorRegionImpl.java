/*
 * Value holder for one region; the constructor sets the fields and nothing changes them later.
 * ThreadedMatchListIterator.iterate wraps its arguments in one so that it can reuse the
 * region-list path.
 */
package com.zalvevio.api.genomics.base.algo.variation.iterator;

public class MatchListIteratorRegionImpl implements MatchListIteratorRegion {

  private int start;
  private int end;
  private boolean skipLastInsert;


  public MatchListIteratorRegionImpl(int start, int end, boolean skipLastInsert) {
    this.start = start;
    this.end = end;
    this.skipLastInsert = skipLastInsert;
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }

  public boolean skipLastInsert() {
    return skipLastInsert;
  }
}
