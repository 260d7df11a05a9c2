/*
 * Builds a copy of a read group that keeps its settings but is assigned a different sequencing
 * platform.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.readgroup;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;

public final class ReadGroupTools {

    private ReadGroupTools() {
    }

    /**
     * Each optional value is passed to the builder only when the source holds one, so a null
     * leaves the builder's default untouched. Platform, read orientation and sample are always
     * set, and the platform comes from the argument, not from the group.
     */
    public static ReadGroup copyOfReadGroupOnPlatform(ReadGroup group, ReadGroupPlatform platform) {
        ReadGroupBuilder builder = FactoryManager.getInstance().getReadGroupFactory().createReadGroupBuilder();
        if (group.getId() != null) {
            // The builder takes the id as a string, so it is converted with asString.
            builder.setId(group.getId().asString());
        }
        final Integer minDistance = group.getMinDistance();
        if (minDistance != null) {
            builder.setMinDistance(minDistance);
        }
        final Integer maxDistance = group.getMaxDistance();
        if (maxDistance != null) {
            builder.setMaxDistance(maxDistance);
        }
        final Integer predictedMedianInsertSize = group.getPredictedMedianInsertSize();
        if (predictedMedianInsertSize != null) {
            builder.setPredictedMedianInsertSize(predictedMedianInsertSize);
        }
        builder.setPlatform(platform);
        builder.setReadOrientation(group.getReadOrientation());
        builder.setSample(group.getSample());
        return builder.finish();
    }
}
