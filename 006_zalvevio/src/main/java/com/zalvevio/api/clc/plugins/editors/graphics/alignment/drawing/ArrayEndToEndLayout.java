/*
 * Lays out a row of nodes end to end along one axis, each with its own size, and maps an index to
 * its start location and a location back to an index. While every size equals the default, both
 * mappings are plain arithmetic and no arrays exist. The first real size change allocates a size
 * array and a prefix-sum array of node starts. After that, resetSizeAt only records the lowest
 * changed index, and each query brings the prefix sums up to date just as far as it needs.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing;

import com.zalvevio.api.base.util.ArrayTools;

import java.util.Arrays;

class ArrayEndToEndLayout extends AbstractEndToEndLayout {
    
    private final int nodeCount;
    private final double defaultSize;
    private double[] sizes;
    /**
     * Start location of each node, with nodeCount + 1 entries so the last entry is the end of the
     * final node.
     */
    private double[] accSizes;
    
    private double totalSize;
    /**
     * Entries accSizes[0..k] are valid for this value k; it is only read once sizes exists, and
     * resetSizeAt lowers it to the smallest index changed since the last recalculation.
     */
    private int firstSizeChangedSinceAccSizesCalculated = -1;

    ArrayEndToEndLayout(int nodeCount, double defaultSize) {
        if (nodeCount < 0) {
            throw new IllegalArgumentException("negative nodeCount: " + nodeCount);
        }
        if (defaultSize < 0) {
            throw new IllegalArgumentException("negative defaultSize: " + defaultSize);
        }
        this.nodeCount = nodeCount;
        this.defaultSize = defaultSize;
        this.totalSize = nodeCount * defaultSize;
    }
    
    @Override
    public int getNodeCount() {
        return nodeCount;
    }

    @Override
    public double getTotalSize() {
        return totalSize;
    }

    @Override
    public double getLocationAt(int index) {
        if (sizes == null) {
            return index * defaultSize;
        }
        validateAccSizesUntilSizeIndex(index);
        return accSizes[index];
    }

    @Override
    public int getIndexAt(double location) {
        if (location < 0) {
            return -1;
        }
        // Any location at or past the end maps to nodeCount, one past the last node.
        if (totalSize <= location) {
            return nodeCount;
        }
        if (sizes == null) {
            return (int) (location / defaultSize);
        }
        validateAccSizesUntilSizeIndex(sizes.length);
        // Sizes 2 and 3 give accSizes {0, 2, 5}; location 3 is not found, insertion point 2 is
        // encoded as -3, and ~(-3) - 1 gives node 1. An exact hit is the node starting at that
        // location.
        int hit = Arrays.binarySearch(accSizes, location);
        if (hit == -1) {
            return hit;
        }
        if (hit == ~accSizes.length) {
            return sizes.length;
        }
        if (hit < 0) {
            return ~hit - 1;
        }
        return hit;
    }

    @Override
    public boolean resetSizeAt(int index, double newSize) {
        if (sizes == null) {
            if (newSize == defaultSize) {
                return false;
            }
            sizes = ArrayTools.createFilled(nodeCount, defaultSize);
            accSizes = ArrayTools.createStepFilled(nodeCount + 1, 0d, defaultSize);
            // Step-filled starts already match the default sizes for every node, so all entries
            // count as valid until the size at index changes below.
            firstSizeChangedSinceAccSizesCalculated = nodeCount;
        }
        if (sizes[index] != newSize) {
            // The total is adjusted by the difference, so it stays correct without rescanning
            // sizes.
            totalSize += newSize - sizes[index];
            sizes[index] = newSize;
            if (index < firstSizeChangedSinceAccSizesCalculated) {
                firstSizeChangedSinceAccSizesCalculated = index;
            }
            return true;
        }
        return false;
    }

    /**
     * Rebuilds prefix sums from the first stale entry through accSizes[index], then records them
     * as valid; does nothing if they are already valid that far.
     */
    private void validateAccSizesUntilSizeIndex(int index) {
        if (firstSizeChangedSinceAccSizesCalculated < index) {
            for (int i = firstSizeChangedSinceAccSizesCalculated; i < index; i++) { // size i ends at accSizes[i + 1]
                accSizes[i + 1] = accSizes[i] + sizes[i];
            }
            firstSizeChangedSinceAccSizesCalculated = index;
        }
    }
    
}
