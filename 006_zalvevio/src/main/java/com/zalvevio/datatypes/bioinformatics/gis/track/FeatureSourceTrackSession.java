/*
 * Feature-track session that adds nothing to AbstractFeatureSourceTrackSession beyond marking it
 * as a FeatureTrackSession; both constructors pass their arguments straight to the superclass.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.FeatureTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;

import java.util.Set;
import java.util.concurrent.Executor;

class FeatureSourceTrackSession extends AbstractFeatureSourceTrackSession implements FeatureTrackSession {

    public FeatureSourceTrackSession(Executor exec, FeatureSource featureSource, Set<String> featureTypes, final Tracklet<?> tracklet) {
        super(exec, featureSource, featureTypes, tracklet);
    }

    /**
     * Overload for a single feature type name; the superclass constructor receives it unchanged.
     */
    public FeatureSourceTrackSession(Executor exec, FeatureSource featureSource, String featureType, final Tracklet<?> tracklet) {
        super(exec, featureSource, featureType, tracklet);
    }
}
