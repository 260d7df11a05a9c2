/*
 * Adds to PositionFilterFactory the same pair of callbacks, each taking an AlignmentInfo and a
 * position, for basic and scattered alignment starts.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.framework;

import com.zalvevio.api.genomics.base.algo.variation.iterator.AlignmentInfo;

public interface RegionPositionFilterFactory extends PositionFilterFactory
{
    public void basicAlignmentStart(AlignmentInfo alignmentInfo, int position);
    
    public void scatteredAlignmentStart(AlignmentInfo alignmentInfo, int position);
    
}
