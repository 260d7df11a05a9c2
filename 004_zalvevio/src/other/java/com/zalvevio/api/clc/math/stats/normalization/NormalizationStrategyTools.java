package com.zalvevio.api.clc.math.stats.normalization;

import com.zalvevio.api.base.util.MathArrayTools;
import com.zalvevio.api.clc.math.stats.glm.Responses;
import com.zalvevio.api.clc.math.stats.glm.TagSpecificInfoContainer;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Tools for implementations of the NormalizationStrategy.
 */
public abstract class NormalizationStrategyTools {
    /**
     * Convert List of containers with responses and scores to list of containers with responses.
     */
    static List<Responses> getResponses(final List<TagSpecificInfoContainer> list) {
        return list.stream().map(container -> container.getResponses()).collect(Collectors.toList());
    }

    /**
     * Convert list of containers (with only responses) to 2d-array (sample X tag)
     */
    static double[][] extractCountsTable(final List<Responses> list) {
        final int size = list.size();
        // An empty list fails here, because the first element sets the width.
        final double[][] countsTable = new double[size][list.get(0).getValues().length];
        for (int i=0; i < size; i++) {
            // Each row becomes the array returned by getValues, so its length is not checked
            // against the first row.
            countsTable[i] = list.get(i).getValues();
        }
        // Rows are one per container (tag) before the transpose and one per sample after it.
        return MathArrayTools.transpose(countsTable);
    }

    /**
     * Create counts table given List of containers with responses and factors (sample X tag)
     */
    public static double[][] extractCounts(final List<TagSpecificInfoContainer> list) {
        return extractCountsTable(getResponses(list));
    }
}
