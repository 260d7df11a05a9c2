package com.zalvevio.baseimplementation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureIterable;

/**
 * Features under a name: those of a sequence, of a cluster's main sequence or of a chromosome in
 * a feature track, as FeatureSourceIterators gives them.
 */
public interface NamedFeatureSource {

    FeatureIterable getFeatures();

    String getName();
}
