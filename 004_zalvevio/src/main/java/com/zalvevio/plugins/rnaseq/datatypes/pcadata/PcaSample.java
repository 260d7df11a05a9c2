package com.zalvevio.plugins.rnaseq.datatypes.pcadata;

/**
 * A sample present in a {@link PcaData} instance.
 */
public interface PcaSample {

    /**
     * The sample name.
     * @return  Returns the sample name.
     */
    String getSampleName();

    /**
     * The name of the group the sample belongs to.
     * @return Returns the name of the group.
     */
    String getGroupName();

    /**
     * An array of coordinates for the PcaSample.
     * @return Returns an array of coordinates for the PcaSample.
     */
    double[] getCoordinates();
}
