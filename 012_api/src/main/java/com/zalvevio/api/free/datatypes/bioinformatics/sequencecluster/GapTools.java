/*
 * Static helpers over an ascending array of gap alignment positions: they count the gaps in a
 * range, count runs of consecutive gaps, and strip the values at gap positions from data laid out
 * from a given alignment start.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import java.util.Arrays;

public final class GapTools {
    private GapTools() {
    }

    /**
     * Data index i stands for alignment position alignStart + i; with gaps {3, 4, 9}, alignStart 2
     * and five values, the values at 3 and 4 are dropped and those at 2, 5 and 6 kept. With no gap
     * in range, the input array itself is returned.
     */
    public static int[] removeDataAtGaps(final int[] gaps, final int alignStart, final int[] data) {
        int gapCount = getGapCount(gaps, alignStart, alignStart + data.length);
        if (gapCount == 0) {
            return data;
        }
        int[] result = new int[data.length - gapCount];
        // Starts at the first gap at or after alignStart and advances one gap per dropped element,
        // which relies on gaps being ascending.
        int gapsIndex = Arrays.binarySearch(gaps, alignStart);
        if (gapsIndex < 0) {
            gapsIndex = ~gapsIndex;
        }
        for (int i = 0, j = 0; i < data.length; i++) {
            if (gapsIndex < gaps.length && gaps[gapsIndex] == alignStart + i) {
                gapsIndex++;
            } else {
                result[j++] = data[i];
            }
        }
        return result;
    }

    public static double[] removeDataAtGaps(final int[] gaps, final int alignStart, final double[] data) {
        int gapCount = getGapCount(gaps, alignStart, alignStart + data.length);
        if (gapCount == 0) {
            return data;
        }
        double[] result = new double[data.length - gapCount];
        int gapsIndex = Arrays.binarySearch(gaps, alignStart);
        if (gapsIndex < 0) {
            gapsIndex = ~gapsIndex;
        }
        for (int i = 0, j = 0; i < data.length; i++) {
            if (gapsIndex < gaps.length && gaps[gapsIndex] == alignStart + i) {
                gapsIndex++;
            } else {
                result[j++] = data[i];
            }
        }
        return result;
    }

    /**
     * Counts the gaps in [alignStart, alignEnd) as the difference of binary-search insertion
     * points, e.g. {3, 4, 9} over 2 to 7 gives 2 - 0 = 2.
     */
    public static int getGapCount(final int[] gaps, final int alignStart, final int alignEnd) {
        if (gaps.length == 0) {
            return 0;
        }
        final int startIndex = Arrays.binarySearch(gaps, alignStart);
        final int endIndex = Arrays.binarySearch(gaps, alignEnd);
        return (endIndex >= 0 ? endIndex : ~endIndex) - (startIndex >= 0 ? startIndex : ~startIndex);
    }

    /**
     * Counts runs of consecutive positions, e.g. {3, 4, 9} has two; null or empty input gives 0.
     */
    public static int getInsertionCount(final int[] gaps) {
        if (gaps == null || gaps.length == 0) {
            return 0;
        }
        int gapCount = 1;
        final int iMax = gaps.length;
        for (int i = 1; i < iMax; i++) {
            if (gaps[i - 1] + 1 != gaps[i]) {
                gapCount++;
            }
        }
        return gapCount;
    }
}
