package com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature;

/**
 * Creates feature containers.
 */
public interface FeatureContainerFactory {

    /**
     * Returns a new, empty feature container for a sequence of the given length.
     */
    public FeatureContainer createFeatureContainer(int sequenceLength);
}
