/*
 * Region that records match, delete and done events, each with a position and count, along with
 * alignment-start markers. It can create a PositionInfoIterator for a given round and reports how
 * many bytes it has written.
 */
package com.zalvevio.api.genomics.base.algo.variation.iterator;

public interface PositionInfoCollector extends MatchListIteratorRegion {

  public PositionInfoIterator createIterator(int round);

  public void handleMatch(int pos, int count, PositionInfo info);

  public void handleDelete(int pos, int count, PositionInfo info);

  public void done(int pos, int count);

  public void scatteredAlignmentStart();

  public void basicAlignmentStart();

  public void allDone();

  public long getNumberOfBytesWritten();

  public void cleanup();

}
