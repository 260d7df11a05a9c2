/*
 * A full feature container whose sub containers hold their features in plain in-memory lists, so
 * cleanup has nothing to do.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.feature;

public class MemoryFullFeatureContainer extends AbstractFullFeatureContainer{

    public MemoryFullFeatureContainer(int length) {
        super(length);
    }

    @Override
    SubFeatureContainer createContainer(int startPosition, int endPosition) {
        return new MemorySubFeatureContainer(startPosition,endPosition);
    }

    @Override
    public void cleanup() {
        // do nothing
    }
}
