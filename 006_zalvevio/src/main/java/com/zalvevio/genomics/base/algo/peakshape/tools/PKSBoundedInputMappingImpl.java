/*
 * Holds the result that the builder and the KnownBoundedInputType constants fill through
 * package-private lists. types and source store the registered pairs at matching indexes, while
 * inputList and statsList grow as each type's addToMapping runs.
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

class PKSBoundedInputMappingImpl implements PKSBoundedInputMapping {
    List<PKSBoundedInput> inputList = CreateList.of();
    List<PKSChIPSeqStats> statsList = CreateList.of();
    List<KnownBoundedInputType> types = CreateList.of();
    List<ClcObject[]> source = CreateList.of();

    public PKSBoundedInputMappingImpl() {
        super();
    }

    /**
     * Returns the same list as getBoundedInputs, not a copy.
     */
    public final List<PKSBoundedInput> getInputList() {
        return inputList;
    }

    @Override
    public final List<PKSBoundedInputType> getTypes() {
        // Types are exposed through an upcast unmodifiable list, whereas the input and stats lists
        // are returned directly.
        return CollectionTools.upcastUnmodifiableList(types);
    }

    @Override
    public final List<PKSBoundedInput> getBoundedInputs() {
        return inputList;
    }

    @Override
    public final List<PKSChIPSeqStats> getStats() {
        return statsList;
    }
}
