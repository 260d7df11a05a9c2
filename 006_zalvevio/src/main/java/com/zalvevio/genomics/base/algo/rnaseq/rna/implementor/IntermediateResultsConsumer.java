/*
 * Callback interface for intermediate RNA-seq results: UMI counting status text, mapped read
 * count, mappings text and the paired-distance map.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.implementor;

import com.zalvevio.genomics.base.algo.rnaseq.rna.PairedDistanceMap;

public interface IntermediateResultsConsumer {

    void onUmiReadCountingStatusString(String onUmiStatusString);

    void onMappedReadsCount(long mappedReads);

    void onMappingsString(String mappingsString);

    void onPairedDistance(PairedDistanceMap pdm);

}
