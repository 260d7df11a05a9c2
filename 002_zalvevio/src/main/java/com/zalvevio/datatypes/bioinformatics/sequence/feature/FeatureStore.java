/*
 * Feature container that also accepts edits, gives a maximum bin size hint, and deletes whole
 * feature types.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;

public interface FeatureStore extends FeatureContainer,  FeatureEditor, MaxBinSizeProvider {
    public boolean deleteFeaturesOfType(String f);
}
