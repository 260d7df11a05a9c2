/*
 * Tracklet over Feature elements that belongs to an ExpressionTrack and may report a feature
 * count; the boxed Integer lets implementations return null.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

public interface ExpressionTracklet extends Tracklet<Feature> {
    @Override
    public ExpressionTrack getTrack();
    public Integer getFeatureCountIfKnown();
}
