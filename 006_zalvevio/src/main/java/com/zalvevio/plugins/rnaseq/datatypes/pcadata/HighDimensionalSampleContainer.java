/*
 * Contract for named samples placed in a numbered coordinate space, with a name per dimension,
 * metadata, a sample count and a user-state ID.
 */
package com.zalvevio.plugins.rnaseq.datatypes.pcadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;

import java.util.List;

public interface HighDimensionalSampleContainer {

    int getDimensions();

    String getDimensionName(int index);

    List<HighDimensionalSample> getSamples();

    /**
     * Clamps a requested index to the last dimension: with 2 dimensions, index 5 gives 1. With no
     * dimensions the result is -1.
     */
    default int getDefaultDimension(int index) {
        return Math.min(index, getDimensions() - 1);
    }

    String getUserstateID();

    MetadataTable getMetadataTable();

    int getSampleCount();

}
