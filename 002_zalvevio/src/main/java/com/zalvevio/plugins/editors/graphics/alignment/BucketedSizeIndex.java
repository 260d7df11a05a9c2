/*
 * Maps nodes with varying sizes to cumulative offsets and back, using two levels of SizeIndex.
 * bucketTotals holds the total size of each bucket, and each entry of buckets holds the sizes of
 * the nodes in that bucket. Until a size other than defaultSize is set, nothing is allocated and
 * every answer is computed from defaultSize. setSize updates one bucket and then that bucket's
 * total, so both levels stay consistent.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.base.math.misc.ModulusTools;

class BucketedSizeIndex extends AbstractSizeIndex {
    private final int nodeCount;
    private final double defaultSize;
    private final int bucketSize;

    private SizeIndex bucketTotals;
    private SizeIndex[] buckets;

    BucketedSizeIndex(final int nodeCount, final double defaultSize, final int bucketCount, final int minBucketSize) {
        this.nodeCount = nodeCount;
        this.defaultSize = defaultSize;

        // bucketCount is a target, not an exact count: 1000 nodes with target 10 and minimum 50
        // gives size 100, while 200 nodes gives max(50, 20) = 50.
        bucketSize = Math.max(minBucketSize, nodeCount / bucketCount);
    }

    public int getNodeCount() {
        return nodeCount;
    }

    public double getTotalSize() {
        if (bucketTotals == null) {
            return nodeCount * defaultSize;
        } else {
            return bucketTotals.getTotalSize();
        }
    }

    public int findNode(final double position) {
        if (position < 0) {
            return -1;
        }
        if (getTotalSize() <= position) {
            return nodeCount;
        }

        if (bucketTotals == null) {
            return (int) (position / defaultSize);
        }

        // Finds the bucket containing the position, then searches within it at the position
        // relative to the bucket's start.
        final int bucket = bucketTotals.findNode(position);

        if (bucket < 0) {
            return -1;
        } else if (buckets.length <= bucket) {
            return nodeCount;
        } else {
            final double offset = bucketTotals.getOffset(bucket);

            return bucket * bucketSize + buckets[bucket].findNode(position - offset);

        }
    }

    public double getOffset(final int nodeIndex) {
        if (bucketTotals == null) {
            return nodeIndex * defaultSize;
        }
        // With bucketSize 100, node 250 is node 50 of bucket 2, at bucket 2's offset plus that
        // local offset.
        final int bucketNumber = nodeIndex / bucketSize;
        final SizeIndex bucket = buckets[bucketNumber];

        return bucketTotals.getOffset(bucketNumber) + bucket.getOffset(nodeIndex - bucketNumber * bucketSize);
    }

    public boolean setSize(final int index, final double size) {
        if (bucketTotals == null) {
            if (size == defaultSize) {
                return false;
            } else {
                // boot strap
                final int bucketCount = ModulusTools.bucketCount(nodeCount, bucketSize);
                bucketTotals = SizeIndexFactory.create(bucketCount, bucketSize * defaultSize);
                buckets = new SizeIndex[bucketCount];

                // Every bucket except the last is full.
                for (int i = 0; i < buckets.length -1; i++) {
                    buckets[i] = SizeIndexFactory.create(bucketSize, defaultSize);
                }

                if (0 < bucketCount) {
                    // The last bucket holds the remainder: 250 nodes in buckets of 100 over three
                    // buckets gives a last bucket of 50. Its total is corrected from the full 100
                    // × defaultSize.
                    final int lastSize = nodeCount - bucketSize * (bucketCount - 1);

                    buckets[buckets.length - 1] = SizeIndexFactory.create(lastSize, defaultSize);
                    if (lastSize < bucketSize) {
                        bucketTotals.setSize(bucketCount - 1, lastSize * defaultSize);
                    }
                }
            }
        }
        final int bucketNumber = index / bucketSize;
        final SizeIndex node = buckets[bucketNumber];
        final boolean change = node.setSize(index - bucketNumber * bucketSize, size);

        // A bucket's total is refreshed only when its own index reports a real change.
        if (change) {
            bucketTotals.setSize(bucketNumber, node.getTotalSize());
        }

        return change;
    }
}
