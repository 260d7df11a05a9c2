package com.zalvevio.genomics.base;

import com.zalvevio.api.genomics.base.algo.variation.iterator.AlignmentInfo;
import com.zalvevio.api.genomics.base.algo.variation.iterator.RequirementInfo;

/**
 * Each alignment checked against a requirement is reported through acceptAlignment or
 * rejectAlignment, together with the current position.
 */
public interface AlignmentRequirementHandler extends VariantIteratorNode {
    
    /**
     * Called for an alignment that is accepted with respect to a requirement
     */
    void acceptAlignment(AlignmentInfo alignment, int currentPosition);
    
    /**
     * Called for an alignment that is rejected with respect to a requirement
     */
    void rejectAlignment(AlignmentInfo alignment, int currentPosition);
    
    RequirementInfo getLeftRequirement();
    
    RequirementInfo getRightRequirement();
}
