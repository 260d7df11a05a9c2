package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.misc.Cleanupable;

/**
 * A builder for {@linkplain GraphTracklet}
 * for a series of adjacent values
 *
 */
public interface SequentialIntegerGraphTrackletBuilder extends Cleanupable {

    void add(int value);

    void add(int value, int count);

    void add(int[] values, int offset, int length);

    GraphTracklet finish();

}
