package com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature;

import java.util.Iterator;
import java.util.Set;

/**
 * Source for features DNA like sequences where the index of the feature is in the coordinate system of some underlying
 * sequence. this is different from a feature container which is, well, a container of features, that might not be
 * anchored in any particular reference genome.
 * the &quot;squeeze&quot; parameter used in some methods is used to specify if the gapped index of features is
 * requested, or if the sequence without gaps is used.
 */
public interface FeatureSource extends FeatureIterable {

    /**
     * Length of underlying sequence. this is used when comparing the limits used in selecting some
     * features to the length of the underlying sequence (the one anchored by this featuresource).
     * @return length of underlying sequence.
     */
    public int getLength();

    public Set<String> getFeatureTypes();

    public int getFeatureCount();

    public Iterator<Feature> getFeatureIterator();

    public int getFeatureCount(String type);

    public Iterator<Feature> getFeatureIterator(String type);

    public int getFeatureCount(String type, int start, int end);

    public Iterator<Feature> getFeatureIterator(String type, int start, int end);

    public int getFeatureCount(Set<String> types, int start, int end);

    public Iterator<Feature> getFeatureIterator(Set<String> types, int start, int end);

    public Iterator<Feature> getFeatureIterator(int start, int end, int mode);

    public Iterator<Feature> getFeatureIterator(Set<String> types, int start, int end, int mode);

    public Iterator<Feature> getSortedIterator(String featureType);
}
