/*
 * Holds the state shared by a peak shape input run: the parallel lists of input types and their
 * object groups, filled by the builder, and the bounded inputs and ChIP-seq statistics lists
 * exposed to callers.
 */
package com.zalvevio.genomics.base.algo.peakshape.tools;

import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInput;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputMapping;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputType;
import com.zalvevio.api.clc.algo.peakshape.PKSChIPSeqStats;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

class PeakShapeInputMapping implements PKSBoundedInputMapping {
    List<PKSBoundedInput> boundedInputs = CreateList.of();
    List<PKSChIPSeqStats> stats = CreateList.of();
    /**
     * types and inputObjects are index-aligned, one object group per type.
     */
    List<PeakShapeInputType> types = CreateList.of();
    List<ClcObject[]> inputObjects = CreateList.of();

    /**
     * Returns the same list as getBoundedInputs, not a copy.
     */
    public final List<PKSBoundedInput> getInputs() {
        return boundedInputs;
    }

    @Override
    public final List<PKSBoundedInputType> getTypes() {
        // Only the type list is handed out as an unmodifiable view; the bounded inputs and stats
        // lists are returned directly.
        return CollectionTools.upcastUnmodifiableList(types);
    }

    @Override
    public final List<PKSBoundedInput> getBoundedInputs() {
        return boundedInputs;
    }

    @Override
    public final List<PKSChIPSeqStats> getStats() {
        return stats;
    }
}
