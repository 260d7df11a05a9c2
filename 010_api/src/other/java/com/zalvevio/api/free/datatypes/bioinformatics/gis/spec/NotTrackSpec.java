/*
 * Track spec that inverts one child spec, accepting exactly the tracks the child rejects.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.spec;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

public final class NotTrackSpec extends AbstractTrackSpec {

    private TrackSpec spec;
    
    public NotTrackSpec(String description, TrackSpec spec) {
        super(description);
        // Checked here so isSatisfied never dereferences a null child.
        if(spec == null)
            throw new NullPointerException();
        this.spec = spec;
    }

    public boolean isSatisfied(Track<?> track) {
        return !spec.isSatisfied(track);
    }

}
