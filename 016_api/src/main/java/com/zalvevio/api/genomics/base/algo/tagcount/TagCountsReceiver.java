/*
 * Callbacks that receive pushed tag counts: one per tag, per input index, tag end and stream end.
 */
package com.zalvevio.api.genomics.base.algo.tagcount;

import com.zalvevio.api.base.misc.Cleanupable;

public interface TagCountsReceiver extends Cleanupable{
    void tag( byte[] tag, int tagCount );

    void inputIndex( int currentIndex );

    void tagDone();

    void allDone();
}
