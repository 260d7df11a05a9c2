/*
 * Read-only lookup of finished read counts per fusion, produced by ReadCountsBuilder.finish;
 * asking for a fusion that has no entry throws IllegalStateException rather than returning null.
 */
package com.zalvevio.genomics.base.algo.fusion.readcount;

import com.zalvevio.genomics.base.algo.fusion.fusion.Fusion;

import java.util.Map;

public class ReadCounts {

    private final Map<Fusion, ReadCount> fusionToReadCount;

    public ReadCounts(Map<Fusion, ReadCount> fusionToReadCount) {
        this.fusionToReadCount = fusionToReadCount;
    }

    public ReadCount getForFusion(Fusion fusion) {
        ReadCount readCount = fusionToReadCount.get(fusion);
        if (readCount == null)
            throw new IllegalStateException("Have not recorded read-count for " + fusion);
        return readCount;
    }
}
