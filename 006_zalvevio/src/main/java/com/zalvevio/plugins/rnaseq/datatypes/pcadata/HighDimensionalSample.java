package com.zalvevio.plugins.rnaseq.datatypes.pcadata;

/**
 * A high dimensional sample, such as RNA-seq sample. A high dimensional sample may be for instance a PCA visualization
 * data point and its coordinates.
 */
public interface HighDimensionalSample {

    String getName();

    /**
     * May be null; samples from PrincipalComponent always carry null here.
     */
    String clcObjectID();

    double[] getCoordinates();
}
