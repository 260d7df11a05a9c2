package com.zalvevio.genomics.base;

import com.zalvevio.api.genomics.base.algo.variation.iterator.AlignmentInfo;

/**
 * These event handlers listen for alignments being added and removed.
 */
public interface AlignmentEventHandler extends ListenerChain {
    
    /**
     * This method is called as events are added
     */
    void addAlignment(AlignmentInfo alignment, int eventPosition);
    
    /**
     * This method is called as an event is removed.
     */
    void removeAlignment(AlignmentInfo alignment, int eventPosition);

}
