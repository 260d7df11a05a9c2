/*
 * A sub feature container node that stores its features directly in an ArrayList. Each overridden
 * hook edits that list in place or swaps in a new one, with no lazy reference or persistence.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.ArrayList;
import java.util.List;

class MemorySubFeatureContainer extends AbstractSubFeatureContainer {

    /**
     * Reassigned by cloneFeatures and deleteContainer, so a list returned earlier by
     * getFeaturesLocal may no longer be the stored one.
     */
    protected List<Feature> featureList = new ArrayList<Feature>();

    public MemorySubFeatureContainer(int startPosition, int endPosition) {
        super(startPosition, endPosition);
    }

    @Override
    protected void cloneFeatures() {
        featureList = new ArrayList<Feature>(featureList); // copy list
    }

    @Override
    protected List<Feature> getFeaturesLocalClone() {
        return new ArrayList<Feature>(featureList);
    }

    @Override
    protected List<Feature> getFeaturesLocal() {
        // Returns the live list, so changes made through it change this node.
        return featureList;
    }

    @Override
    protected void deleteContainer() {
        // Assigns a new list rather than clearing, so a list handed out earlier keeps its
        // contents; deleteAllFeatures clears in place instead.
        featureList = new ArrayList<Feature>();
    }

    @Override
    protected void addFeatureLocal(Feature feature) {
        featureList.add(feature);
    }

    @Override
    protected void addFeaturesLocal(List<Feature> features) {
        featureList.addAll(features);
    }

    @Override
    protected boolean deleteFeatureLocal(Feature feature) {
        return featureList.remove(feature);
    }

    @Override
    protected void deleteAllFeatures() {
        featureList.clear();
    }

    @Override
    protected AbstractSubFeatureContainer createNewContainer(int startPosition, int endPosition) {
        return new MemorySubFeatureContainer(startPosition, endPosition);
    }
}
