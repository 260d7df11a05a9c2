package com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;

import java.util.Iterator;

/**
 * A result part whose features are those of a whole feature container, which a session may query
 * directly instead of walking the features.
 */
public interface FeatureContainerResultPart extends ResultPart<Iterator<Feature>> {

    /**
     * The feature container holding the features of the result.
     */
    FeatureContainer getContainer();
}
