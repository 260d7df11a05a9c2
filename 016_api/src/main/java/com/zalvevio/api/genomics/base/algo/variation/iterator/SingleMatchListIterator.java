/*
 * Iterator that can also run from one collector; each ThreadedMatchListIterator task uses one.
 */
package com.zalvevio.api.genomics.base.algo.variation.iterator;

import com.zalvevio.api.base.process.Activity;

public interface SingleMatchListIterator extends MatchListIterator {

  public void iterateFromCollector(PositionInfoCollector collector, Activity activity);
}
