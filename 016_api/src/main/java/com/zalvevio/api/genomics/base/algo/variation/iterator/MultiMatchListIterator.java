/*
 * Adds batch entry points to a match list iterator: one iterates a list of regions, the other runs
 * from a list of position-info collectors.
 */
package com.zalvevio.api.genomics.base.algo.variation.iterator;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;

import java.util.List;

public interface MultiMatchListIterator extends MatchListIterator {

  void iterateRegions(List<MatchListIteratorRegion> regions, Activity activity) throws InterruptedException, AlgoException;

  void iterateFromCollectors(List<PositionInfoCollector> collectors, Activity activity) throws InterruptedException, AlgoException;
}
