package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureIterable;

import java.util.Set;

/**
 * The kind of tracklet used to hold features.
 */
public
interface FeatureTracklet
        extends Tracklet<Feature> {

    /**
     * @return a reference to the FeatureTrack to which this tracklet belongs.
     */
    @Override
    FeatureTrack getTrack();

    /**
     * This method either provides or avoids a potentially expensive precomputation of the number
     * of features in this tracklet.
     * @return The number of features if this computation is free.
     */
    Integer getFeatureCountIfKnown();

    FeatureIterable asFeatureIterable();

    /**
     * Narrows the cursor to Feature elements. ExpressionTrack's tag iterator takes one such cursor
     * per chromosome and moves on when it has no next element.
     */
    @Override
    TrackCursor<Feature> getCursor();

    /**
     * @return a Set of feature types.
     */
    Set<String> getFeatureTypes();
}
