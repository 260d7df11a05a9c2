/*
 * Keeps one ReadCountBuilder per fusion, created on first request and reused afterwards, so every
 * counting step in ReadCountComputer adds to the same counters. finish turns each builder into an
 * immutable ReadCount and stores it in a new map.
 */
package com.zalvevio.genomics.base.algo.fusion.readcount;

import com.zalvevio.genomics.base.algo.fusion.fusion.Fusion;

import java.util.HashMap;
import java.util.Map;

public class ReadCountsBuilder {

    /**
     * Keyed by Fusion, so lookups depend on Fusion's equals and hashCode.
     */
    private final Map<Fusion, ReadCountBuilder> fusionToBuilder = new HashMap<Fusion, ReadCountBuilder>();

    public ReadCountBuilder getForFusion(Fusion fusion) {
        ReadCountBuilder readCountBuilder = fusionToBuilder.get(fusion);
        if (readCountBuilder == null) {
            readCountBuilder =  new ReadCountBuilder();
            // The crossing count is copied from the fusion once, when the builder is created;
            // later calls return the existing builder without reading it again.
            readCountBuilder.setFusionCrossingReads(fusion.getFusionCrossingReadCount());
            fusionToBuilder.put(fusion, readCountBuilder);
        }
        return readCountBuilder;
    }

    public void addForFusionIfNotExists(Fusion fusion) {
        // As a side-effect, the builder is also configured for first-time access
        getForFusion(fusion);
    }

    public ReadCounts finish() {
        Map<Fusion, ReadCount> fusionToReadCount = new HashMap<Fusion, ReadCount>(fusionToBuilder.size());
        for (Map.Entry<Fusion, ReadCountBuilder> entry : fusionToBuilder.entrySet()) {
            Fusion fusion = entry.getKey();
            ReadCountBuilder builder = entry.getValue();
            ReadCount readCount = builder.finish();
            fusionToReadCount.put(fusion, readCount);
        }
        return new ReadCounts(fusionToReadCount);
    }
}
