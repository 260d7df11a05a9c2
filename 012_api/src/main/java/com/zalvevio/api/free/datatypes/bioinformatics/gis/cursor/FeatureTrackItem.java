/*
 * Wraps a Feature as a track item bound to a tracklet, giving its span from the feature's region:
 * start is the minimum of the first position, end the maximum of the last.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

public class FeatureTrackItem implements TrackItem<Feature> {
    
    ////////////////
    // VARIABLES
    
    /// REPRESENTATION
    Feature f;
    
    
    ////////////////////////////
    // CONSTRUCTORS
    
    public FeatureTrackItem( Feature f, Tracklet<Feature> t ) {
        // A null feature is stored as is, but getStart and getEnd then throw NullPointerException.
        if ( f != null )
            f.makeUnmodifiable();
        this.f = f;
        this.tracklet = t;
    }
    
    
    ////////////////////////////
    // ACCESSORS
    
    @Override
    public Feature get() {
        return f;
    }

    @Override
    public int getStart() {
        return f.getRegion().getFirstPos().getMin();
    }

    @Override
    public int getEnd() {
        // Taking the last position's maximum keeps the whole end position inside the span.
        return f.getRegion().getLastPos().getMax();
    }
    
    final Tracklet<Feature> tracklet;
    @Override
    public Tracklet<Feature> getTracklet() {
        return tracklet;
    }
}
