package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;

/**
 * Collect AssemblySequenceClusters and make a MultiContigTable or a single cluster if required.
 * 
 * We use this to avoid creating a MultiContigTable when there is only one cluster!
 */

@Deprecated
public class MultiContigTableTarget implements Target<AssemblySequenceCluster>, Cleanupable {
    /**
     * Holds the only cluster while exactly one has been put. From the second cluster on, it is
     * null and tableBuilder holds everything.
     */
    private AssemblySequenceCluster first;
    private MultiContigTableBuilder tableBuilder;
    private int size;

    /**
     * Clusters with zero matches are dropped and not counted in size. The second cluster creates
     * the builder, and the held first cluster is added ahead of it to keep the input order.
     */
    public void put(AssemblySequenceCluster cluster) {
        if( cluster.getMatchCount() != 0 ){

	        if (tableBuilder != null) {
	            tableBuilder.addCluster(cluster);
	        } else if (first == null) {
	            first = cluster;
	        } else {
	            tableBuilder = new MultiContigTableBuilder();
	            tableBuilder.addCluster(first);
	            first = null;
	            tableBuilder.addCluster(cluster);
	        }
        } else {
        	return;
        }
        size++;
    }

    /**
     * Number of clusters recorded.
     * 
     * @return number of clusters we hold
     */
    public int size() {
        return size;
    }

    /**
     * Get the sole AssemblySequenceCluster we hold. Only call if size()==1
     * 
     * This method removes the cluster from the target.
     * 
     * @return the cluster we hold.
     * @throws IllegalStateException
     *             if size is more than one or zero
     */
    public AssemblySequenceCluster getSingletonCluster() {
        // size == 1 means no builder exists yet, so first holds the cluster.
        if (size != 1) {
            throw new IllegalStateException();
        }
        AssemblySequenceCluster r = first;
        first = null;
        size = 0;
        return r;
    }

    /**
     * Create a table from the AssemblySequenceClusters we hold. All contents are removed from the target.
     * 
     * @return a new table.
     */
    public MultiContigTable createTable() {
        // Also works with zero or one cluster, giving an empty or single-row table.
        if (tableBuilder == null) {
            tableBuilder = new MultiContigTableBuilder();
        }
        if (first != null) {
            tableBuilder.addCluster(first);
            first = null;
        }
        MultiContigTable r = tableBuilder.finish();
        tableBuilder = null;
        size = 0;
        return r;
    }

    /**
     * Clean up, discard any data.
     */
    public void cleanup() {
        // A cluster that was never handed out is released through a usage increase and decrease,
        // in the same way the builder's cleanup releases the table.
        if (first != null) {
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
