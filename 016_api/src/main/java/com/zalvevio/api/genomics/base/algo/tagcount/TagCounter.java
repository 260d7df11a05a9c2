/*
 * Declares a cleanupable counting job with a count step that returns a boolean, plus two ways to
 * read its output: pulling a TagCountsIterator or pushing to a TagCountsReceiver.
 */
package com.zalvevio.api.genomics.base.algo.tagcount;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;

public interface TagCounter extends Cleanupable {
    boolean countTags( Activity activity ) throws InterruptedException, AlgoException;

    TagCountsIterator createIterator( Activity activity ) throws AlgoException;

    void streamTagCounts( TagCountsReceiver tagCountsReceiver, boolean saveMemory, Activity activity ) throws InterruptedException, AlgoException;
}
