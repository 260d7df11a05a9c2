/*
 * Wraps each variant in a new VariantTrackItem that refers back to this factory, so all items it
 * makes report this factory's tracklet.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

class VariantTrackItemFactory implements TrackItemWrappers.ItemWrapper<Variant> {
    final VariantFeatureContainerTracklet tracklet;

    VariantTrackItemFactory(VariantFeatureContainerTracklet tracklet) {
        this.tracklet = tracklet;
    }

    @Override
    public TrackItem<Variant> wrap(Variant item) {
        return new VariantTrackItem(this, item);
    }
}
