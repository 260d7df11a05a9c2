/*
 * Contract for walking a match list from start to end, optionally skipping the last insert, under
 * an Activity; it may throw InterruptedException or AlgoException.
 */
package com.zalvevio.api.genomics.base.algo.variation.iterator;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;

public interface MatchListIterator {

  void iterate(int start, int end, boolean skipLastInsert, Activity activity) throws InterruptedException, AlgoException;
}
