package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;

public final class IntStatsBuilder
{
    /**
     * Length of input data.
     */
    private final int length;

    /**
     * Chosen granularity.
     */
    private final Granularity granularity;


    /**
     * Number of buckets needed.
     */
    private final int bucketCount;

    /**
     * Smallest value in each bucket.
     */
    private final int[] bucketMins;


    /**
     * Largest value in each bucket.
     */
    private final int[] bucketMaxs;


    /**
     * Average value in each bucket.
     */
    private final double[] bucketAverages;


    // Constructed state.

    /**
     * Position of next value to add.
     */
    private int position;

    /**
     * Index of current bucket (i.e. destination of call to {@link #flushBucket}).
     */
    private int bucketIndex;

    /**
     * Number of values in current bucket.
     */
    private int currentCount;

    /**
     * Smallest value so far in current bucket.
     */
    private int currentMin = Integer.MAX_VALUE;

    /**
     * Largest value so far in current bucket.
     */
    private int currentMax = Integer.MIN_VALUE;

    /**
     * Sum of values so far  in current bucket.
     */
    private long currentSum = 0;

    private static final String ERR_ALREADY_FULL = decode("");

    private static final String ERR_NOT_FULL = decode("");


    /**
     * Creates and initializes a new builder.
     *
     * @param length length of data to be supplied.
     * @param granularity the chosen granularity.
     */
    public IntStatsBuilder(int length, Granularity granularity)
    {
        this.length = length;
        this.granularity = granularity;

        bucketCount = granularity.getBucketCount(length);
        bucketMins = new int[bucketCount];
        bucketAverages = new double[bucketCount];
        bucketMaxs = new int[bucketCount];
    }

    /**
     * Reverses the XOR masking of a string constant.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 113;
                    break;
                case 1:
                    mask = 71;
                    break;
                case 2:
                    mask = 16;
                    break;
                case 3:
                    mask = 90;
                    break;
                default:
                    mask = 6;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Adds a value.
     *
     * @param value the value to add.
     */
    public void add(int value)
    {
        if (position == length)
            throw new IllegalStateException(ERR_ALREADY_FULL);

        if (value < currentMin)
            currentMin = value;

        if (value > currentMax)
            currentMax = value;

        currentSum += value;
        currentCount++;
        position++;

        if (currentCount == granularity.level)
            flushBucket();
    }

    /**
     * Flushes the current bucket and resets for a new bucket.
     */
    private void flushBucket()
    {
        bucketMins[bucketIndex] = currentMin;
        bucketMaxs[bucketIndex] = currentMax;
        bucketAverages[bucketIndex] = currentSum / (double)currentCount;

        // Reset "current" state.
        currentMin = Integer.MAX_VALUE;
        currentMax = Integer.MIN_VALUE;
        currentSum = 0;
        currentCount = 0;

        bucketIndex++;
    }

    /**
     * Builds the stats data from the supplied values.
     *
     * @return the new stats data.
     */
    public IntStatsData build()
    {
        if (position != length)
            throw new IllegalStateException(ERR_NOT_FULL);

        if (0 < length % granularity.level)
            flushBucket(); // Final not full bucket.

        return new IntStatsData(length, granularity, bucketMins, bucketAverages, bucketMaxs);
    }
}
