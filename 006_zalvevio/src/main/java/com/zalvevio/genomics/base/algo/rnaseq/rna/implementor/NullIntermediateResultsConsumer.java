/*
 * No-op IntermediateResultsConsumer whose four callbacks ignore their arguments, for callers that
 * need a consumer but not the results.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.implementor;

import com.zalvevio.genomics.base.algo.rnaseq.rna.PairedDistanceMap;

public class NullIntermediateResultsConsumer implements IntermediateResultsConsumer {

    /**
     * Shared instance; the class holds no state, so one object serves every caller.
     */
    public static final IntermediateResultsConsumer NULL_INSTANCE = new NullIntermediateResultsConsumer();

    @Override
    public void onUmiReadCountingStatusString(String onUmiStatusString) {
    }

    @Override
    public void onMappedReadsCount(long mappedReads) {
    }

    @Override
    public void onMappingsString(String mappingsString) {
    }

    @Override
    public void onPairedDistance(PairedDistanceMap pdm) {
    }

}
