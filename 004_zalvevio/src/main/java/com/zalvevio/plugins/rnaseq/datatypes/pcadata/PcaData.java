package com.zalvevio.plugins.rnaseq.datatypes.pcadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;

import java.util.List;

/**
 * Data structure for the principal component analysis.
 */
public interface PcaData {

    /**
     * The number of dimensions the PCA data spans.
     * @return Returns the number of dimensions.
     */
    int getDimensions();

    /**
     * The name of a dimension.
     * @param dim The index of the dimension.
     * @return Returns the name of the dimension.
     */
    String getDimensionName(int dim);

    /**
     * The samples present in the PCA data.
     * @return Returns a list of PCA samples.
     */
    List<PcaSample> getSamples();

    /**
     * Returns a valid dimension number in case a larger number is passed.
     * @param dim The dimension number.
     * @return Returns a valid dimension number.
     */
    default int clampDimension(int dim) {
       // Only the upper end is clamped: with 3 dimensions, 5 becomes 2 and 1 stays 1. A negative
       // index is returned unchanged, and with 0 dimensions any index of -1 or more becomes -1.
       return Math.min(dim, getDimensions() - 1);
    }

    /**
     * Returns a user state ID under which a PCA configuration can be stored.
     * @return Returns a user state ID.
     */
    String getUserstateID();

    /**
     * Return a MetadataTable for the samples in this data.
     * @return Return a MetadataTable for the samples in this data.
     */
    MetadataTable getMetadataTable();

    /**
     * Returns the number of samples with data available.
     * @return Returns the number of samples with PCA data.
     */
    int getSampleCount();
}
