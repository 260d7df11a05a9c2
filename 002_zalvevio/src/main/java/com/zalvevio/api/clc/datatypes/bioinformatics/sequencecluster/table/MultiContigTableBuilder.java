/*
 * Collects assembly sequence clusters into a new MultiContigTable in batches of
 * MultiContigTable.BLOCK_SIZE, with undo suspended from construction until finish or cleanup.
 * Clusters wait in a buffer and go to the table in one addClusters call per full block;
 * getClusters and finish flush the buffer first so the table holds every cluster added so far.
 * finish hands the table to the caller and drops the builder's own reference, while cleanup
 * releases the table and any clusters still buffered.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;

import java.util.ArrayList;
import java.util.List;

/**
 * Build a MultiContigTable.
 */

@Deprecated
public class MultiContigTableBuilder implements Cleanupable {
    /**
     * Set to null by finish or cleanup, after which the builder no longer holds the table.
     */
    private MultiContigTable table;
    /**
     * Holds at most BLOCK_SIZE clusters that have not yet been passed to the table.
     */
    private final List<AssemblySequenceCluster> buffer;

    /**
     * Start a builder.
     */
    public MultiContigTableBuilder() {
        table = new MultiContigTable();
        table.startNoUndoBlock();
        buffer = new ArrayList<AssemblySequenceCluster>(MultiContigTable.BLOCK_SIZE);
    }

    public void addCluster(AssemblySequenceCluster c) {

        // The flush happens before the add, so with BLOCK_SIZE 50 the 51st cluster sends the first
        // 50 to the table and then starts a new buffer.
        if (buffer.size() == MultiContigTable.BLOCK_SIZE) {
            flushBuffer();
        }
        buffer.add(c);

    }

    public List<AssemblySequenceCluster> getClusters() {
        flushBuffer();
        return table.getClusters();
    }

    /**
     * Clusters are added with inHolder true and no activity, so no progress or stop checks run
     * here; the buffer is cleared only after the table has accepted it.
     */
    private void flushBuffer() {
        if (buffer.isEmpty()) {
            return;
        }
        try {
			table.addClusters(buffer, true, null);
		} catch (InterruptedException e) {
			throw new AssertionError(); // this should never happen
		}
        buffer.clear();
    }

    public MultiContigTable finish() {
        flushBuffer();
        this.table.endNoUndoBlock();
        MultiContigTable r = this.table;
        this.table = null;
        return r;

    }

    /**
     * Both the table and the still-buffered clusters get an increase/decrease usage pair so each
     * is released.
     */
    public void cleanup() {
        if (table != null) {
            table.endNoUndoBlock();// restore undo to previous state
            table.increaseUsage(); // increase and decrease usage to get cleanup done
            table.decreaseUsage();
            table = null;
        }
        for (AssemblySequenceCluster asc : buffer) {
            asc.increaseUsage();
            asc.decreaseUsage();
        }
        buffer.clear();
    }

}
