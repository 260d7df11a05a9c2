/*
 * Track spec that accepts tracks implementing a given track interface and, when built from a track
 * type, also having a track type equal to that type.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.spec;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

public class TypeTrackSpec extends AbstractTrackSpec {

    private final Class<? extends Track<?>> clazz;
    private final TrackType<?> type;
    
    public TypeTrackSpec(String description, Class<? extends Track<?>> clazz) {
        super(description);
        this.clazz = clazz;
        this.type = null;
    }
    
    /**
     * The class to test is taken from the type, so a null type throws NullPointerException here.
     */
    public TypeTrackSpec(String description, TrackType<?> type) {
        super(description);
        this.clazz = type.getTrackInterface();
        this.type = type;
    }


    public boolean isSatisfied(Track<?> track) {
        if(!clazz.isInstance(track))
            return false;
        // A null type marks a spec built from a class only, so the instance check alone decides.
        if(type == null)
            return true;
        return type.equals(track.getTrackType());
    }

}
