package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.sliding;

import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.util.ArrayTools;

import java.util.Arrays;

/**
 * Sliding int store: positions below dropped() are gone, slot pos - dropped holds position pos,
 * and slots at or past usedSuffix hold the default.
 */
public final class DefaultSlidingIntArray implements SlidingIntArray
{
    private static final int[] EMPTY = new int[0];

    /** Default value */
    private final int defaultValue;

    /** The part dropped */
    private int dropped = 0;

    /**
     * The array containing data from positions dropped up until usedSuffix+dropped. Value for larger positions
     * is the default given at construction time.
     */
    private int[] suffix;

    /** Part of the array that currently contains data */
    private int usedSuffix;


    public DefaultSlidingIntArray()
    {
        this(0);
    }



    public DefaultSlidingIntArray(int defaultValue)
    {
        this.defaultValue = defaultValue;
        suffix = new int[1024];
        // A new int array is all 0, so only a nonzero default needs filling.
        if (defaultValue != 0)
            Arrays.fill(suffix,defaultValue);
    }


    public int dropped()
    {
        return dropped;
    }



    public int get(int pos)
    {
        checkDropped(pos);
        if (pos - dropped < usedSuffix)
            return suffix[pos - dropped];
        else
            return defaultValue;
    }



    public void set(int pos, int value)
    {
        handlePos(pos);
        suffix[pos - dropped] = value;
    }



    /**
     * Adds onto whatever the position holds, the default if never written, e.g. default 5 plus
     * add(p, 3) gives 8. Sums wrap on int overflow.
     */
    public void add(int pos, int value)
    {
        handlePos(pos);
        suffix[pos - dropped] += value;
    }





    public int[] dropUntil(int pos, SingleInt skipCount)
    {
        checkDropped(pos);
        // Values past usedSuffix are never stored, so they are reported only as a count in
        // skipCount, not returned.
        int dropping = Math.min(pos - dropped, usedSuffix);
        if (skipCount != null)
            skipCount.n = pos - dropped - dropping;
        dropped = pos;
        if (dropping == 0)
            return EMPTY;


        int[] result = ArrayTools.getSubArray(suffix,0,dropping);
        // Compacts left, and the fill below restores the default in the vacated tail, which later
        // sets rely on.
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
            // Growth is max(1.5x length, index + 100), so 1024 slots with index 1024 become 1536.
            suffix = ArrayTools.newLength(suffix, Math.max(3 * suffix.length / 2, pos - dropped + 100));
            if (defaultValue != 0)
                Arrays.fill(suffix,oldLength,suffix.length,defaultValue);
        }
        // Extending usedSuffix exposes every slot before pos, which must already hold the default.
        if (usedSuffix <= pos - dropped)
            usedSuffix = pos - dropped + 1;
    }



    private void checkDropped(int pos)
    {
        // Dropped positions cannot be read or written again.
        if (pos < dropped)
            throw new IndexOutOfBoundsException("Position " + pos + " has been dropped");
    }
}
