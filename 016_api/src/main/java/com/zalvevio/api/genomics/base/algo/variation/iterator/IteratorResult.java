/*
 * Result of one iteration task; ThreadedMatchListIterator calls allDone on each non-null result as
 * its task completes.
 */
package com.zalvevio.api.genomics.base.algo.variation.iterator;

public interface IteratorResult {

  void allDone();
}
