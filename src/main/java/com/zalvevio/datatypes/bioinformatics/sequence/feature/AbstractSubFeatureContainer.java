package com.zalvevio.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.data.bioinformatics.sequences.feature.SubFeatureContainerValue;

import java.util.Iterator;

/**
 * A FeatureBin as the full feature containers use it: the bin tree of one feature type, under the
 * names of SubFeatureContainer. Subclasses decide where a bin's own features are kept.
 */
public abstract class AbstractSubFeatureContainer extends FeatureBin implements SubFeatureContainer {

    public AbstractSubFeatureContainer(int start, int end) {
        super(start, end);
    }

    AbstractSubFeatureContainer() {  // package
    }

    @Override
    public int getFeatureCount(int start, int end) {
        return countFeatures(start, end);
    }

    @Override
    public Iterator<Feature> getIterator(int start, int end, int minLength) {
        return rangeIterator(start, end, minLength);
    }

    @Override
    public Iterator<Feature> getIterator() {
        return iterator2();
    }

    @Override
    public Iterator<Feature> getSortedIterator() {
        return sortedIterator();
    }

    @Override
    public Iterator<Feature> getSortedIterator(int start, int end) {
        return sortedRangeIterator(start, end);
    }

    /** Restores internal state of this bin from the specified state object. */
    public void restoreState(SubFeatureContainerValue value) {
        restoreState2(value);
    }

    /** Stores the internal state of the bin in the specified state object. */
    public void writeReplace(SubFeatureContainerValue value) {
        saveState(value);
    }
}
