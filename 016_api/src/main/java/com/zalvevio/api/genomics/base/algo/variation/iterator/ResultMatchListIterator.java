/*
 * Iterator whose result ThreadedMatchListIterator fetches after each task.
 */
package com.zalvevio.api.genomics.base.algo.variation.iterator;

public interface ResultMatchListIterator extends MatchListIterator {

  public IteratorResult getResult();
}
