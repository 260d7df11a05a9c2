/*
 * Tracklet of variants exposing its variant track and count.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

public interface VariantTracklet extends Tracklet<Variant> {

    /**
     * Covariant return spares callers a cast from the inherited track type.
     */
    @Override
    public VariantTrack getTrack();

    public Integer getVariantCount();
}
