package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

/**
 * The builder for {@linkplain VariantTrack}.
 *
 */
public interface VariantTrackBuilder extends TrackBuilder<Variant, VariantTrack, VariantTracklet> {

    /**
     * Finishes the builder and creates a {@code VariantTrack}.
     *
     * @return The {@code VariantTrack} being built
     */
    VariantTrack finish();

    /**
     * Finishes the builder, changes the name of the track,
     * and creates a {@code VariantTrack}.
     * @param name The new name of the track
     * @return The {@code VariantTrack} being built
     */
    VariantTrack finish(String name);
}
