/*
 * Holds static helpers for Sankey flows; the one shown measures the largest total of element sizes
 * over all stacks.
 */
package com.zalvevio.api.clc.graphics.sankey;

public class SankeyPlotFlowsTools {

    public static final int BINARY_SEARCH_THRESHOLD = 10;


    /**
     * For example, stacks with sizes 3 and 4 and a single size of 5 give 7. With no stacks the
     * result is 0.
     */
    public static double getMaxSumSizes(final SankeyPlotAccessor accessor) {
        double maxSumSizes = 0;
        final int stackCount = accessor.getStackCount();
        for (int stackIndex = 0; stackIndex < stackCount; stackIndex++) {
            double sumSizes = 0;
            final int elementCount = accessor.getElementCount(stackIndex);
            for (int elementIndex = 0; elementIndex < elementCount; elementIndex++) {
                final double size = accessor.getSizeOfElement(stackIndex, elementIndex);
                sumSizes += size;
            }
            maxSumSizes = Math.max(maxSumSizes, sumSizes);
        }
        return maxSumSizes;
    }
}
