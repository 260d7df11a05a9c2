/*
 * Builder contract for expression comparison tracks: a TrackBuilder over Feature items and
 * FeatureTracklet tracklets whose finish() is narrowed to return an ExpressionComparisonTrack.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

public interface ExpressionComparisonTrackBuilder extends TrackBuilder<Feature, ExpressionComparisonTrack, FeatureTracklet> {

    ExpressionComparisonTrack finish();
    
}
