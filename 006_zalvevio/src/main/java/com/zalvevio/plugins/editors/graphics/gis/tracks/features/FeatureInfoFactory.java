/*
 * Builds the FeatureInfo that feature drawing receives, letting the presentation model switch how
 * those objects are made.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.features;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.awt.Color;

public interface FeatureInfoFactory {
    /**
     * The rank argument is handed through unchanged; the feature presentation model always passes
     * 0.
     */
    FeatureInfo create(final Feature feature, final Region region, final Color color, final int rank);
}
