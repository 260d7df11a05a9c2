/*
 * Builds plain FeatureInfo objects, passing each argument straight to the constructor without
 * extra behaviour or state.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.features;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.awt.Color;

public class FeatureInfoNonInteractiveFactory implements FeatureInfoFactory {
    @Override
    public FeatureInfo create(final Feature feature, final Region region, final Color color, final int rank) {
        return new FeatureInfo(feature, region, color, rank);
    }
}
