package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.sliding;

import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.util.ArrayTools;

import java.util.Arrays;

/**
 * Sliding long store with the same layout: slot pos - dropped holds position pos, and slots from
 * usedSuffix on hold the default.
 */
public final class DefaultSlidingLongArray implements SlidingLongArray
{
    private static final long[] EMPTY = new long[0];

    /** Default value */
    private final long defaultValue;

    /** The part dropped */
    private int dropped = 0;

    /**
     * The array containing data from positions dropped up until usedSuffix+dropped. Value for larger positions
     * is the default given at construction time.
     */
    private long[] suffix;

    /** Part of the array that currently contains data */
    private int usedSuffix;


    public DefaultSlidingLongArray()
    {
        this(0);
    }



    public DefaultSlidingLongArray(long defaultValue)
    {
        this.defaultValue = defaultValue;
        suffix = new long[1024];
        // Only a nonzero default needs filling, since a new long array is all 0.
        if (defaultValue != 0)
            Arrays.fill(suffix,defaultValue);
    }


    public int dropped()
    {
        return dropped;
    }



    public long get(int pos)
    {
        checkDropped(pos);
        if (pos - dropped < usedSuffix)
            return suffix[pos - dropped];
        else
            return defaultValue;
    }



    public void set(int pos, long value)
    {
        handlePos(pos);
        suffix[pos - dropped] = value;
    }


    /**
     * Adds onto the stored value or the default. Untouched positions start from the default, not
     * from 0.
     */
    public void add(int pos, long value)
    {
        handlePos(pos);
        suffix[pos - dropped] += value;
    }




    public long[] dropUntil(int pos, SingleInt skipCount)
    {
        checkDropped(pos);
        // The returned array covers only stored positions, and the remaining distance is written
        // to skipCount when one is given.
        int dropping = Math.min(pos - dropped, usedSuffix);
        if (skipCount != null)
            skipCount.n = pos - dropped - dropping;
        dropped = pos;
        if (dropping == 0)
            return EMPTY;


        long[] result = ArrayTools.getSubArray(suffix,0,dropping);
        // Shift down and refill the tail with the default so untouched slots still read correctly
        // after a later set.
        System.arraycopy(suffix, dropping, suffix, 0, suffix.length - dropping);
        usedSuffix -= dropping;
        Arrays.fill(suffix,suffix.length - dropping,suffix.length,defaultValue);
        return result;
    }



    /**
     * Handle the given position as being used. Grow the suffix array if necessary.
     *
     * @param pos Position to handle
     *
     * @throws IndexOutOfBoundsException If pos is less than the number of dropped positions
     */
    private void handlePos(int pos)
    {
        checkDropped(pos);
        final int oldLength = suffix.length;
        if (oldLength <= pos - dropped)
        {
            // Grows to max(1.5x length, index + 100), e.g. 1024 grows to 1536.
            suffix = ArrayTools.newLength(suffix, Math.max(3 * suffix.length / 2, pos - dropped + 100));
            if (defaultValue != 0)
                Arrays.fill(suffix,oldLength,suffix.length,defaultValue);
        }
        // usedSuffix never shrinks except in dropUntil.
        if (usedSuffix <= pos - dropped)
            usedSuffix = pos - dropped + 1;
    }



    private void checkDropped(int pos)
    {
        if (pos < dropped)
            throw new IndexOutOfBoundsException("Position " + pos + " has been dropped");
    }
}
