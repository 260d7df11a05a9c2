/*
 * Holds per-node sizes and answers offset-to-node and node-to-offset queries using prefix sums
 * that are recomputed lazily. No arrays exist until a size other than defaultSize is set; until
 * then results are computed from defaultSize. setSize updates sizes and totalSize right away but
 * only moves firstDirtyNode back. getOffset and findNode then recompute prefix sums up to the
 * needed index.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.base.util.ArrayTools;

import java.util.Arrays;

class PrefixSumSizeIndex extends AbstractSizeIndex {
    private final int nodeCount;
    private final double defaultSize;

    /**
     * prefixSums[i] is the sum of sizes[0..i-1], so it has one more entry than sizes;
     * prefixSums[0] is 0.
     */
    private double[] sizes;
    private double[] prefixSums;
    private double totalSize;
    /**
     * Index from which prefixSums may be stale; entries up to and including it are valid. It is
     * set to nodeCount once the arrays exist, since the step-filled sums start out correct.
     */
    private int firstDirtyNode = -1;

    /**
     *
     * @param nodeCount number of nodes
     * @param defaultSize size for nodes where the size has not been set explicitly
     */
    PrefixSumSizeIndex(final int nodeCount, final double defaultSize) {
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

    public int getNodeCount() {
        return nodeCount;
    }

    public double getTotalSize() {
        return totalSize;
    }

    public double getOffset(final int nodeIndex) {
        if (sizes == null) {
            return nodeIndex * defaultSize;
        } else {
            updatePrefixSums(nodeIndex);
            return prefixSums[nodeIndex];
        }
    }

    public int findNode(final double position) {
        if (position < 0) {
            return -1;
        }
        if (totalSize <= position) {
            return nodeCount;
        }
        if (sizes == null) {
            return (int) (position / defaultSize);
        }
        // findNode needs every prefix sum to be current for the binary search.
        updatePrefixSums(sizes.length);
        final int index = Arrays.binarySearch(prefixSums, position);
        if (index == -1) {
            return index;
        } else if (index == ~prefixSums.length) {
            return sizes.length;
        } else if (index < 0) {
            // Without an exact match the node is the one before the insertion point: for sums
            // [0,2,5,9] and position 3 the insertion point is 2, giving node 1.
            return ~index - 1;
        } else {
            return index;
        }
    }

    public boolean setSize(final int index, final double size) {
        if (sizes == null) {
            if (size == defaultSize) {
                return false;
            } else {
                // First non-default size: the arrays are created filled with defaults, and prefix
                // sums stepping 0, d, 2d and so on are already correct.
                sizes = ArrayTools.createFilled(nodeCount, defaultSize);
                prefixSums = ArrayTools.createStepFilled(nodeCount + 1, 0.0, defaultSize);
                firstDirtyNode = nodeCount;
            }
        }
        // Setting a node to its current size changes nothing and reports false, so callers can
        // skip propagating it.
        if (sizes[index] == size) {
            return false;
        }

        totalSize += (size - sizes[index]);
        sizes[index] = size;

        // Only earlier prefix sums remain valid after this change.
        if (index < firstDirtyNode) {
            firstDirtyNode = index;
        }

        return true;
    }

    private void updatePrefixSums(final int nodeIndex) {
        if (firstDirtyNode < nodeIndex) {
            // Recomputes prefixSums[firstDirtyNode+1..nodeIndex] in order, each from the entry
            // before it.
            for (int i = firstDirtyNode; i < nodeIndex; i++) {
                prefixSums[i + 1] = prefixSums[i] + sizes[i];
            }
            firstDirtyNode = nodeIndex;
        }
    }

}
