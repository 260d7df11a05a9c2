/*
 * Collects read group fields into a single mutable ReadGroupImpl through setters that pass each
 * value through unchanged, and finish then checks that instance and hands it out. finish requires
 * an id and fills default distances from the predicted median insert size. It always swaps in a
 * fresh instance afterwards, so one builder can be reused and later setter calls never reach a
 * read group that was already returned.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.readgroup;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;

class ReadGroupBuilderImpl implements ReadGroupBuilder {

    /**
     * The instance being filled; cleanup replaces it after every finish, whether the build
     * succeeds or throws.
     */
    ReadGroupImpl readGroup = new ReadGroupImpl();

    public void cleanup() {
        readGroup = new ReadGroupImpl();
    }

    @Override
    public void setId(String id) {
        readGroup.setId(id);
    }

    @Override
    public void setPlatform(ReadGroupPlatform platform) {
        readGroup.setPlatform(platform);
    }

    @Override
    public void setSample(String sample) {
        readGroup.setSample(sample);
    }

    @Override
    public void setPredictedMedianInsertSize(Integer predictedMedianInsertSize) {
        readGroup.setPredictedMedianInsertSize(predictedMedianInsertSize);

    }

    @Override
    public void setMinDistance(int minDistance) {
        readGroup.setMinDistance(minDistance);
    }

    @Override
    public void setMaxDistance(int maxDistance) {
        readGroup.setMaxDistance(maxDistance);
    }

    @Override
    public void setReadOrientation(PairedSequenceListTools.ReadOrientation readOrientation) {
        readGroup.setReadOrientation(readOrientation);

    }

    @Override
    public ReadGroup finish() {
        // The finally block runs even when the missing-id check throws, so a failed build also
        // discards every value set so far.
        try {
            if (readGroup.getId() == null)
                throw new IllegalStateException("The id must be set before the read group can be built");
            // Derives min and max distances from the median only when neither bound was set.
            readGroup.adjustDistances();
            return readGroup;
        } finally {
            this.cleanup();
        }
    }
}
