package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.sliding;

import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.util.ArrayTools;

import java.util.Arrays;

/**
 * Stores booleans by absolute position while discarding a leading part. Slot pos - dropped of
 * suffix holds position pos. Slots at or past usedSuffix always hold the default, so any gap left
 * by a later set reads as default.
 */
public final class DefaultSlidingBooleanArray implements SlidingBooleanArray
{
    private static final boolean[] EMPTY = new boolean[0];

    /** Default value */
    private final boolean defaultValue;

    /** The part dropped */
    private int dropped = 0;

    /**
     * The array containing data from positions dropped up until usedSuffix+dropped. Value for larger positions
     * is the default given at construction time.
     */
    private boolean[] suffix;

    /** Part of the array that currently contains data */
    private int usedSuffix;


    public DefaultSlidingBooleanArray()
    {
        this(false);
    }



    public DefaultSlidingBooleanArray(boolean defaultValue)
    {
        this.defaultValue = defaultValue;
        // Starts with 1024 slots. A new boolean array is all false, so only a true default needs
        // filling.
        suffix = new boolean[1024];
        if (defaultValue)
            Arrays.fill(suffix,defaultValue);
    }


    public int dropped()
    {
        return dropped;
    }



    public boolean get(int pos)
    {
        checkDropped(pos);
        if (pos - dropped < usedSuffix)
            return suffix[pos - dropped];
        else
            return defaultValue;
    }



    public void set(int pos, boolean value)
    {
        handlePos(pos);
        suffix[pos - dropped] = value;
    }





    public boolean[] dropUntil(int pos, SingleInt skipCount)
    {
        checkDropped(pos);
        // Only stored slots are returned. Positions past usedSuffix are counted into skipCount
        // instead, e.g. dropped 10, usedSuffix 5, dropUntil(20) returns 5 values and sets
        // skipCount to 5.
        int dropping = Math.min(pos - dropped, usedSuffix);
        if (skipCount != null)
            skipCount.n = pos - dropped - dropping;
        // A pos equal to dropped changes nothing and returns EMPTY.
        dropped = pos;
        if (dropping == 0)
            return EMPTY;


        boolean[] result = ArrayTools.getSubArray(suffix,0,dropping);
        // Shift the kept values to index 0, then reset the freed tail to the default to keep the
        // gap rule.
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
            // Grows to at least 1.5x, or to the needed index plus 100 when that is larger. Length
            // 1024 with index 1024 gives 1536; index 5000 gives 5100.
            suffix = ArrayTools.newLength(suffix, Math.max(3 * suffix.length / 2, pos - dropped + 100));
            if (defaultValue)
                Arrays.fill(suffix,oldLength,suffix.length,defaultValue);
        }
        // usedSuffix only grows here; a set or add past the end makes every position before it
        // count as stored.
        if (usedSuffix <= pos - dropped)
            usedSuffix = pos - dropped + 1;
    }



    private void checkDropped(int pos)
    {
        // pos equal to dropped is still readable and writable.
        if (pos < dropped)
            throw new IndexOutOfBoundsException("Position " + pos + " has been dropped");
    }
}
