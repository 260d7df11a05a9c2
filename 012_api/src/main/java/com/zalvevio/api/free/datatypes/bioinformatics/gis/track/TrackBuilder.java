package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.misc.Cleanupable;

/**
 * Builder for creating a {@link Track} or used to access underlying {@link Tracklet}s
 * before the track is assembled.
 *
 */
public interface TrackBuilder<I, T extends Track<I>, TL extends Tracklet<I>> extends Cleanupable {

    void add(TL tracklet);

    void put(int index, TL tracklet);

    void putAtChromosomePosition(TL tracklet);

    @Override
    void cleanup();

}
