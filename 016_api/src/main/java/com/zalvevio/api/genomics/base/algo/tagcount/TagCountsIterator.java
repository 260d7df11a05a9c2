/*
 * A pull-style cursor over counted tags: step advances, while getTag, getTagCount and
 * nextInputIndex read the current position.
 */
package com.zalvevio.api.genomics.base.algo.tagcount;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.misc.Cleanupable;

public interface TagCountsIterator extends Cleanupable {
    boolean step() throws InterruptedException, AlgoException;
    byte[] getTag();
    int getTagCount();
    int nextInputIndex() throws InterruptedException, AlgoException;
}
