/*
 * Track spec that is satisfied only when every child spec accepts the track.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.spec;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

public final class AndTrackSpec extends AbstractTrackSpec {

    private final TrackSpec[] specs;
    
    public AndTrackSpec(String description, TrackSpec... specs) {
        super(description);
        // Cloning the varargs array means later changes to the caller's array do not alter this
        // spec.
        this.specs = specs.clone();
    }

    public boolean isSatisfied(Track<?> track) {
        // Returns at the first failing child; with no children the loop never runs and the result
        // is true.
        for(TrackSpec spec : specs) {
            if(!spec.isSatisfied(track))
                return false;
        }
        return true;
    }

}
