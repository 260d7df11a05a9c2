package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.sliding;

import com.zalvevio.api.base.math.misc.SingleInt;

/**
 * A int array over positions 0, 1, 2, ... that only holds the positions from dropped() on; lower
 * positions are dropped once they are no longer needed. Positions never written hold the default
 * value.
 */
public interface SlidingIntArray
{
    /**
     * The first position still held.
     */
    public int dropped();

    /**
     * The value at the position; it must not be dropped.
     */
    public int get(int pos);

    /**
     * Sets the value at the position; it must not be dropped.
     */
    public void set(int pos, int value);

    /**
     * Adds the value onto what the position holds (the default where never written).
     */
    public void add(int pos, int value);

    /**
     * Drops the positions below pos and returns the values written there. Dropped positions past
     * the written ones are not returned; their number is put in skipCount, where it is not null.
     */
    public int[] dropUntil(int pos, SingleInt skipCount);
}
