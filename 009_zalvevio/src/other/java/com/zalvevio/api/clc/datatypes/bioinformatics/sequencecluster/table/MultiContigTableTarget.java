/*
 * Takes in clusters with a nonzero match count and builds a MultiContigTable from them, but holds
 * a lone cluster in first and creates a builder only when a second one arrives. size counts the
 * accepted clusters. getSingletonCluster, used when size is 1, or createTable hands the result to
 * the caller and resets the count. cleanup releases anything still held.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;

/**
 * Target Implementation for making a multi contig object of the coming
 * clusters.
 */
public class MultiContigTableTarget implements Target<AssemblySequenceCluster>, Cleanupable {

    private int size;
    private AssemblySequenceCluster first;
    private MultiContigTableBuilder tableBuilder;

    public void put(AssemblySequenceCluster cluster) {
        // Clusters with no matches are dropped and not counted.
        if (cluster.getMatchCount() == 0) {
            return;
        }

        if (tableBuilder != null) {
            tableBuilder.addCluster(cluster);
        } else if (first == null) {
            this.first = cluster;
        } else {
            // On the second accepted cluster, the held first one goes into the new builder ahead
            // of it, so the order of arrival is kept.
            tableBuilder = new MultiContigTableBuilder();
            tableBuilder.addCluster(first);
            first = null;

            tableBuilder.addCluster(cluster);
        }
        
        // For example, clusters with match counts 2, 0 and 5 give size 2, and the builder is
        // created when the third cluster arrives.
        size++;
    }

    public int size() {
        return size;
    }

    public AssemblySequenceCluster getSingletonCluster() {
        // Valid only when exactly one cluster is held, and then it is in first, because a builder
        // exists only from the second cluster onward.
        if (size != 1) {
            throw new IllegalStateException();
        }
        AssemblySequenceCluster ret = first;

        first = null;
        size = 0;
        return ret;
    }

    public MultiContigTable createTable() {
        // With nothing accepted this still yields a table, empty, from a fresh builder.
        if (tableBuilder == null) {
            tableBuilder = new MultiContigTableBuilder();
        }
        if (first != null) {
            tableBuilder.addCluster(first);
            first = null;
        }

        // finish hands over the table and clears the builder's reference, so the builder is
        // dropped here rather than reused.
        MultiContigTable ret = tableBuilder.finish();
        tableBuilder = null;
        size = 0;

        return ret;
    }


    public void cleanup() {
        if (first != null) {
            // The held cluster is released by raising and then lowering its usage count, the same
            // way the builder releases its buffered clusters.
            first.increaseUsage();
            first.decreaseUsage();
            first = null;
        }
        
        if (tableBuilder != null) {
            tableBuilder.cleanup();
            tableBuilder = null;
        }
        
        size = 0;
    }
}
