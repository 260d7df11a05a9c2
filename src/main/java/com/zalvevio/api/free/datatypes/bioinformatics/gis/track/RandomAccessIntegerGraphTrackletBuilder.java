package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.misc.Cleanupable;

/**
 * Builds a graph tracklet of integer values for one chromosome; values may be written at any
 * position, in any order.
 */
public interface RandomAccessIntegerGraphTrackletBuilder extends Cleanupable {

    /**
     * Writes the values from the given position on.
     */
    void add(int position, int[] values);

    /**
     * Writes the values from the given position on, continuing at the chromosome's start when the
     * values pass its end.
     */
    void addCircular(int position, int[] values);

    GraphTracklet finish();
}
