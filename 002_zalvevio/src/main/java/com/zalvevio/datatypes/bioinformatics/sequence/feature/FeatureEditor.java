package com.zalvevio.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.List;

/**
 * Edit operations shared by whole containers and by single-type bins.
 */
interface FeatureEditor {
    /*
     * Inserts a feature into the FeatureContainer.
     *
     * @param f   Feature to insert.
     */

    void addFeature(Feature f);

    /*
     * Inserts a collection of features into the FeaturePartition.
     *
     * @param features  The Collection of Feature to insert.
     */
    void addFeatures(List<Feature> features);

    /**
     * Removes a feature from the container. Note that this feature must
     * already be in the container, and must appear in the list returned by
     * getIterator() _exactly_ as it was retrieved.<BR>
     *
     * @param f     Feature to be deleted. The feature must be
     * _exactly_ the same object (by reference) as is returned in the
     * list of features contained in the partition.<BR>
     * @return  true if the feature existed and deletion was successful.
     * In that case, the feature is deleted from the container.<BR>
     * false if the feature was not found.
     */
    boolean deleteFeature(Feature f);

    /**
     * Replaces the range start to end with r residues; r equal to end - start means no positions
     * shift. AbstractFeatureContainer passes the same two lists to every bin, so they collect
     * results from all bins.
     */
    public boolean adjustToSequenceEdit(int start, int end, int r
            , List<Feature> changedFeatures, List<Feature> removedFeatures);
}
