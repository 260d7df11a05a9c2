/*
 * Builds ReadGroupImpl objects step by step. Each setter writes into one pending instance, and
 * finish checks it, fills in derived distances and hands it out. The builder then starts over with
 * a fresh instance, so it can be reused and later setter calls never touch a read group already
 * returned.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.readgroup;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;

class ReadGroupBuilderImpl implements ReadGroupBuilder {

    ReadGroupImpl impl = new ReadGroupImpl();

    public void cleanup() {
        impl = new ReadGroupImpl();
    }

    public void setId(String id) {
        impl.setId(id);
    }

    public void setPlatform(ReadGroupPlatform platform) {
        impl.setPlatform(platform);
    }

    public void setSample(String sample) {
        impl.setSample(sample);
    }
    
    public void setPredictedMedianInsertSize(Integer predictedMedianInsertSize) {
        impl.setPredictedMedianInsertSize(predictedMedianInsertSize);
    }

    public void setMinDistance(int minDistance) {
        impl.setMinDistance(minDistance);
    }

    public void setMaxDistance(int maxDistance) {
        impl.setMaxDistance(maxDistance);
    }

    public void setReadOrientation(PairedSequenceListTools.ReadOrientation readOrientation) {
        impl.setReadOrientation(readOrientation);
    }

    /**
     * An id is required. The finally block resets the builder even when this check throws, which
     * discards the partly built group.
     */
    public ReadGroup finish() {
        try {
            if (impl.getId() == null) {
                throw new IllegalStateException("The id must be set before the read group can be built");
            }
            impl.adjustDistances();
            return impl;
        } finally {
            cleanup();
        }
    }
}
