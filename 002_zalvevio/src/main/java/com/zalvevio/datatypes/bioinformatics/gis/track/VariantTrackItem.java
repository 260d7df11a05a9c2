/*
 * Exposes one variant as a track item: get returns a read-only view built once in the constructor,
 * start and end are read from the held variant's sequence alteration on every call, and the
 * tracklet comes from the factory that made the item.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

class VariantTrackItem implements TrackItem<Variant> {
    private final Variant readOnlyVariant;
    final Variant variant;
    final VariantTrackItemFactory factory;

    VariantTrackItem(VariantTrackItemFactory factory, Variant variant) {
        this.factory = factory;
        this.variant = variant;
        this.readOnlyVariant = VariantFeatureContainerTracklet.unmodifiableVariant(variant);
    }

    @Override
    public Variant get() {
        return this.readOnlyVariant;
    }

    @Override
    public int getStart() {
        return this.variant.getSequenceAlteration().getStart();
    }

    @Override
    public int getEnd() {
        return this.variant.getSequenceAlteration().getEnd();
    }

    public Tracklet<Variant> getTracklet() {
        return this.factory.tracklet;
    }
}
