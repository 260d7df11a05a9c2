/*
 * Base for track specs that holds a description; the constructor rejects null, so getDescription
 * never returns null for a constructed spec.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.spec;

public abstract class AbstractTrackSpec implements TrackSpec {

    private final String description;
    
    protected AbstractTrackSpec(String description) {
        if(description == null)
            throw new NullPointerException();
        this.description = description;
    }

    public final String getDescription() {
        return description;
    }

}
