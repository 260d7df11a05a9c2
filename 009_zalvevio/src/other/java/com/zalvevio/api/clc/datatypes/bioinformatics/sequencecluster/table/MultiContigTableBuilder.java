/*
 * Fills a new MultiContigTable with clusters in batches of up to BUFFER_SIZE, inside a no-undo
 * block that opens in the constructor and closes in finish or cleanup. addCluster flushes a full
 * buffer before adding, so the table trails the added clusters by up to 50; getClusters and finish
 * flush first. Once finish or cleanup has run, table is null, so the builder is single use.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;

import java.util.ArrayList;
import java.util.List;

/**
 * A builder class for building a multi contig table.
 */
@Deprecated
public class MultiContigTableBuilder implements Cleanupable {

    private MultiContigTable table;
    private final List<AssemblySequenceCluster> buffer;
    /**
     * For example, the 51st addCluster flushes the first 50 into the table and then leaves the
     * 51st waiting in the buffer.
     */
    private final static int BUFFER_SIZE = 50;
    
    public MultiContigTableBuilder() {
        table = new MultiContigTable();
        table.startNoUndoBlock();
        buffer = new ArrayList<AssemblySequenceCluster>(BUFFER_SIZE);
    }

    public void addCluster(final AssemblySequenceCluster cluster) {
        final int s0 = buffer.size();
        if (s0 == BUFFER_SIZE) {
            flushBuffer();
        }
        buffer.add(cluster);
    }
    
    public List<AssemblySequenceCluster> getClusters() {
        flushBuffer();
        return table.getClusters();
    }
    
    private void flushBuffer() {
        try {
            if (buffer.isEmpty()) {
                return;
            }
            
            // The buffer is cleared only after addClusters returns, so if it throws, the clusters
            // stay buffered and are released by cleanup.
            table.addClusters(buffer, true, null);
            buffer.clear();
        } catch (InterruptedException ex) {
            // Turns the checked InterruptedException into an unchecked error without a message, so
            // callers need no throws clause.
            throw new AssertionError();
        }
    }
    
    public MultiContigTable finish() {
        flushBuffer();
        table.endNoUndoBlock();
        MultiContigTable ret = table;
        // Clearing the field hands the table to the caller, so a later cleanup neither ends the
        // block again nor releases the returned table.
        table = null;
        return ret;
    }
    
    public void cleanup() {
        if (table != null) {
            table.endNoUndoBlock();
            // Releases the table if nothing else holds it
            table.increaseUsage();
            table.decreaseUsage();
            table = null;
        }
        
        // These clusters never reached the table, so each one is released by raising and then
        // lowering its usage count.
        for (AssemblySequenceCluster asc : buffer) {
            asc.increaseUsage();
            asc.decreaseUsage();
        }
        
        buffer.clear();
    }
}
