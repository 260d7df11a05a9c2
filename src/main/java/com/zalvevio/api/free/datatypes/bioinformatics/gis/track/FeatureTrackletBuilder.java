package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

/**
 * Builds a feature tracklet for one chromosome, feature by feature. cleanup() discards a builder
 * that is not finished.
 */
public interface FeatureTrackletBuilder extends Cleanupable {

    void add(Feature feature);

    FeatureTracklet finish();
}
