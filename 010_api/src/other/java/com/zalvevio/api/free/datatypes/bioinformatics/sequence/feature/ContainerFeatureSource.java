package com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.base.misc.Cleanupable;

import java.util.Iterator;
import java.util.Set;

/**
 * FeatureSource based on a FeatureContainer. this can be used to get read-only access to
 * some or all the features in a FeatureContainer
 */
public final class ContainerFeatureSource implements FeatureSource, Cleanupable {

    private final FeatureContainer fc;
    private final int length;

    /**
     * Create based on a feature container. The length parameter is the length of the entire sequence, even when actual features
     * it contains is just a subset. For instance if this is created from the selection of the sequence while being viewed
     * this should be the length of the whole sequence in unsqueezed coordinates.
     * @param fc feature container
     * @param length length of entire sequence
     */
    public ContainerFeatureSource(FeatureContainer fc, int length) {
        this.fc = fc;
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    public Set<String> getFeatureTypes() {
        return fc.getFeatureTypes();
    }

    public int getFeatureCount() {
        return fc.getFeatureCount();
    }

    public Iterator<Feature> getFeatureIterator() {
        return fc.getIterator();
    }

    public int getFeatureCount(String feature) {
        return fc.getFeatureCount(feature);
    }

    public Iterator<Feature> getFeatureIterator(String feature) {
        return fc.getIterator(feature);
    }

    public int getFeatureCount(String feature, int start, int end) {
        return fc.getFeatureCount(feature, start, end);
    }

    public Iterator<Feature> getFeatureIterator(String feature, int start, int end) {
        return fc.getIterator(feature, start, end, 0);
    }

    public int getFeatureCount(Set<String> fts, int start, int end) {
        return fc.getFeatureCount(fts, start, end);
    }

    public Iterator<Feature> getFeatureIterator(Set<String> fts, int start, int end) {
        return fc.getIterator(fts, start, end, 0);
    }

    public Iterator<Feature> getFeatureIterator(int start, int end, int mode) {
        return fc.getIterator((Set<String>) null, start, end, mode);
    }

    public Iterator<Feature> getFeatureIterator(Set<String> fts, int start, int end, int mode) {
        return fc.getIterator(fts, start, end, mode);
    }

    public Iterator<Feature> getSortedIterator(String featureType) {
        return fc.getSortedIterator(featureType);
    }

    public void cleanup() {
        fc.cleanup();
    }
}
