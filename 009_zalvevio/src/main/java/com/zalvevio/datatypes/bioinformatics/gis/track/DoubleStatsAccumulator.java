/*
 * Reduces a stream of exactly totalLength doubles into per-bucket minimum, mean and maximum. Each
 * bucket covers granularity.level consecutive values. add updates the running min, max and sum of
 * the current bucket and flushes it into the arrays once it holds level values. getStats flushes
 * any trailing partial bucket and wraps the arrays into DoubleStatsData. add may be called only
 * totalLength times, and getStats only after that; otherwise IllegalStateException is thrown.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;

public final class DoubleStatsAccumulator {
	
	private final int totalLength;
	private final Granularity granularity;
	private final int bucketCount;
	private final double[] bucketMins;
	private final double[] bucketMaxes;
	private final double[] bucketMeans;
	/**
	 * Running values for the bucket being filled. They are reset to these identities on each
	 * flush, so the next bucket's first value sets both min and max.
	 */
	private double currentMin = Double.POSITIVE_INFINITY;
	private double currentMax = Double.NEGATIVE_INFINITY;
	private double currentSum = 0;
	private int addedCount;
	/**
	 * Index of the next bucket slot to fill; valuesInBucket counts the values already in it.
	 */
	private int bucketIndex;
	private int valuesInBucket;
	
	public DoubleStatsAccumulator(int totalLength, Granularity granularity) {
		this.totalLength = totalLength;
		this.granularity = granularity;
		this.bucketCount = granularity.getBucketCount(totalLength);
		bucketMins = new double[bucketCount];
		bucketMeans =  new double[bucketCount];
		bucketMaxes =  new double[bucketCount];
	}
	
	public void add(double value) {
        try {
            // A value beyond totalLength is rejected before any running state changes.
            if (addedCount == totalLength) {
                throw new IllegalStateException(strings[0]);
            }
        } catch(IllegalStateException e) {
            throw e;
        }
        try {
            if (value < currentMin) {
                currentMin = value;
            }
        } catch(IllegalStateException e) {
            throw e;
        }
        try {
            if (value > currentMax) {
                currentMax = value;
            }
        } catch(IllegalStateException e) {
            throw e;
        }
        currentSum += value;
        valuesInBucket++;
        addedCount++;
		// Example with level 4: the fourth, eighth and twelfth values each close a bucket and
		// advance bucketIndex.
		if( valuesInBucket == granularity.level ){
            flushBucket();
        }
	}
	
	private void flushBucket() {
		bucketMins[bucketIndex] = currentMin;
		bucketMaxes[bucketIndex] = currentMax;
		// The mean divides by the values actually in the bucket, so a trailing partial bucket gets
		// its own average rather than one diluted by level.
		bucketMeans[bucketIndex] = currentSum / valuesInBucket;
		currentMin = Double.POSITIVE_INFINITY;
		currentMax = Double.NEGATIVE_INFINITY;
		currentSum = 0;
		valuesInBucket = 0;
		bucketIndex++;
	}
	
	public DoubleStatsData getStats() {
        int max = 0;
        try {
            if (addedCount == totalLength) {
                // max is the size of the trailing partial bucket. Example: totalLength 10 and
                // level 4 give 2, so a third bucket holds the last two values. For totalLength 8
                // it is 0 and nothing more is flushed.
                max =  totalLength % granularity.level;
            } else {
                throw new IllegalStateException(strings[1]);
            }
        } catch(IllegalStateException e) {
            throw e;
        }
		// flush a trailing partial bucket
		try {
            if (0 < max ) {
                flushBucket();
            }
        } catch(IllegalStateException e) {
            throw e;
        }
		return new DoubleStatsData(totalLength,granularity,bucketMins,bucketMeans,bucketMaxes);
	}

    /**
     * Exception messages used by add and getStats, filled once by the static initializer below.
     */
    private static final String[] strings;

    static {
        String[] result = new String[2];
        int index = 0;

        String tempString = "";
        int keyTemp = -1;
        decode:
        while(true){
            char[] text = tempString.toCharArray();
            int key;
            switch (keyTemp) {
                default:
                    for (int i = 0, l = tempString.length(); i < l; i++) {
                        switch (i % 5) {
                            case 0:
                                key = 0x65;
                                break;
                            case 1:
                                key = 0x0C;
                                break;
                            case 2:
                                key = 0x29;
                                break;
                            case 3:
                                key = 0x47;
                                break;
                            default:
                                key = 0x0B;
                                break;
                        }
                        text[i]^=key;
                    }
                    break;
            }
            if( text.length <= tempString.length() ){
                String s = new String(text).intern();
                switch (keyTemp) {
                    default:
                        result[index] = s;
                        index = 1;
                        tempString = "";
                        keyTemp = 0;
                        continue;
                    case 0:
                        result[index] = s;
                        strings = result;
                        break decode;
                }
            }else{
                keyTemp = 0;
            }
        }
    }
}
