/*
 * Extends ColumnFilterFactory with two callbacks that each receive an AlignmentInfo and a
 * position, one for basic and one for scattered alignment starts, plus a RequirementInfo getter
 * for each kind.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.framework;

import com.zalvevio.api.genomics.base.algo.variation.iterator.AlignmentInfo;
import com.zalvevio.api.genomics.base.algo.variation.iterator.RequirementInfo;

public interface RegionColumnFilterFactory extends ColumnFilterFactory
{
    public void basicAlignmentStart(AlignmentInfo alignmentInfo, int position);
    
    public void scatteredAlignmentStart(AlignmentInfo alignmentInfo, int position);
    
    public RequirementInfo getScatteredAlignmentStartRequirements();
    
    public RequirementInfo getBasicAlignmentStartRequirements();
    
}
