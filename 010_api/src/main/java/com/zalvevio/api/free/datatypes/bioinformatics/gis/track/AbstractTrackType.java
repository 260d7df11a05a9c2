/*
 * Keeps a track type's name and also returns it as the default description, which toString shows.
 * The two protected final methods copy the name into and out of a serialization value object.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.data.bioinformatics.gis.track.AbstractTrackTypeValue;

public abstract class AbstractTrackType<I> implements TrackType<I> {

    private String name;

    protected AbstractTrackType(String name) {
        this.name = name;
    }
    
    public final String getName() {
        return name;
    }
    
    /**
     * Subclasses may override this for a longer label; toString follows any override.
     */
    public String getDescription() {
        return name;
    }
    
    @Override
    public String toString() {
        return getDescription();
    }
    
    //
    // serialization
    //
    
    protected AbstractTrackType() {
    }
    
    protected final void writeReplaceAbstractTrackType(AbstractTrackTypeValue serialPeer) {
        serialPeer.name = this.name;
    }
    
    protected final void restoreStateAbstractTrackValue(AbstractTrackTypeValue serialPeer) {
        this.name = serialPeer.name;
    }    
    
}
