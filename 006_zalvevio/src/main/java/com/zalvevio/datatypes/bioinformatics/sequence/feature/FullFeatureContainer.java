/*
 * Combines the public container interface with editing and binning, and adds bulk deletion of
 * every feature of one type.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;

public interface FullFeatureContainer extends FeatureContainer, EditableFeatureContainer, BinnedFeatureContainer {
    boolean deleteFeaturesOfType(String type);
}
