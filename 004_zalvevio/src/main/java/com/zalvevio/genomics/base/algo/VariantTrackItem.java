/*
 * Presents one variant, together with the tracklet holding it, as a track item whose start and end
 * come from the variant's sequence alteration.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

class VariantTrackItem implements TrackItem<Variant> {
    
    final VariantTracklet variantTracklet;
    final Variant variant;
    
    VariantTrackItem(VariantTracklet tracklet, Variant variant) {
        this.variantTracklet = tracklet;
        this.variant = variant;
    }

    @Override
    public Tracklet<Variant> getTracklet() {
        // The raw cast lets the VariantTracklet field be returned as the Tracklet of Variant that
        // the interface requires.
        return (Tracklet) variantTracklet;
    }

    @Override
    public int getStart() {
        // Start and end are read from the variant on each call rather than stored.
        return variant.getSequenceAlteration().getStart();
    }

    @Override
    public int getEnd() {
        return variant.getSequenceAlteration().getEnd();
    }

    @Override
    public Variant get() {
        return variant;
    }
    
}
