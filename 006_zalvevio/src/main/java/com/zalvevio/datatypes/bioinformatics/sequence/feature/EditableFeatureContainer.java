/*
 * Declares the editing operations shared by full and sub feature containers: adding one or many
 * features, deleting one, and adjusting stored features after a sequence edit replaces an old
 * length with a new one.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.List;

interface EditableFeatureContainer {

    void addFeature(Feature feature);

    void addFeatures(List<Feature> features);

    boolean deleteFeature(Feature feature);

    boolean adjustToSequenceEdit(int sequenceStartPosition,
                                        int newLength,
                                        int oldLength,
                                        List<Feature> recycledFeatures,
                                        List<Feature> reusedFeatures);


}
