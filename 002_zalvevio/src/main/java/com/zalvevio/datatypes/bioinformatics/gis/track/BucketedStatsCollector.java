/*
 * Computes per-bucket minimum, mean and maximum over a fixed number of int values added in order,
 * and packages them as an IntStatsData. Each add updates the running min, max and sum of the open
 * bucket, and flushes that bucket into the arrays once it holds granularity.level values.
 * buildStats flushes any partly filled last bucket and wraps the arrays. Exactly totalCount adds
 * must come before buildStats.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;

public final class BucketedStatsCollector {
    private final int totalCount;
    private final Granularity granularity;
    private final int bucketCount;
    private final int[] bucketMins;
    private final int[] bucketMaxs;
    private final double[] bucketMeans;
    /**
     * bucketIndex is the next array slot to fill; bucketSize counts the values in the open bucket.
     */
    private int valuesAdded, bucketIndex, bucketSize;
    /**
     * These start values ensure the first value added to each bucket replaces them.
     */
    private int currentMin = Integer.MAX_VALUE;
    private int currentMax = Integer.MIN_VALUE;
    private long currentSum = 0L;

    public BucketedStatsCollector(int totalCount, Granularity granularity) {
        this.totalCount = totalCount;
        this.granularity = granularity;
        this.bucketCount = granularity.getBucketCount(totalCount);

        // Initialize stats arrays and allocate memory
        this.bucketMins = new int[bucketCount];
        this.bucketMeans = new double[bucketCount];
        this.bucketMaxs = new int[bucketCount];
    }

    public void add(int p) {
        // Rejects any add beyond the declared totalCount.
        if (valuesAdded == totalCount) {
            throw new IllegalStateException(messages[1]);
        }
        if (p < currentMin) {
            currentMin = p;
        }
        if (currentMax < p) {
            currentMax = p;
        }
        this.currentSum += p;
        bucketSize++;
        valuesAdded++;

        if (bucketSize == granularity.level) {
            flushBucket();
        }
    }

    private void flushBucket() {
        bucketMins[bucketIndex] = this.currentMin;
        bucketMaxs[bucketIndex] = this.currentMax;
        // Dividing by bucketSize as a double keeps the fraction, so values 1 and 2 give 1.5.
        // Keeping the sum as a long stops large int totals from overflowing.
        bucketMeans[bucketIndex] = currentSum / (double) this.bucketSize;
        this.currentMin = Integer.MAX_VALUE;
        this.currentMax = Integer.MIN_VALUE;
        this.currentSum = 0L;
        this.bucketSize = 0;
        bucketIndex++;
    }

    public IntStatsData buildStats() {
        if (valuesAdded != totalCount) {
            throw new IllegalStateException(messages[0]);
        }
        // With totalCount 10 and level 4, add flushes two full buckets and this flushes the last 2
        // values. An exact multiple needs no extra flush.
        if (0 < totalCount % granularity.level) {
            // Flush the last, partially filled bucket
            flushBucket();
        }
        return new IntStatsData(totalCount, granularity, bucketMins, bucketMeans, bucketMaxs);
    }

    private static final String[] messages;

    static {
        messages = new String[]{decode(""), decode("")};
    }

    // Strings are stored XOR-masked; unmask them at class load
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // Each character is XORed with one of five keys, chosen by its position modulo 5.
            switch (index % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 5;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
