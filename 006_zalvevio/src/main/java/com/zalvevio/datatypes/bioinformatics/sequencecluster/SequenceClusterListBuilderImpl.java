/*
 * Accumulates clusters and nucleotide empty clusters, which must all agree on de novo status, into
 * a SequenceClusterListImpl created lazily. Objects are held in a buffer first; the first flush
 * fixes the list's block size to the number buffered. Later adds flush each time the buffer
 * reaches that size. finish flushes, returns the list and resets, so the builder can start a new
 * list.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterListBuilder;
import com.zalvevio.api.free.datatypes.lazyreference.EstimateSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("deprecation")
class SequenceClusterListBuilderImpl implements SequenceClusterListBuilder {
    
    /**
     * Before the list exists, buffering stops at about 5 MiB of estimated size or at
     * MAX_BLOCK_SIZE objects, whichever comes first.
     */
    private static final int ESTIMATED_SIZE_THRESHOLD = 5 * 1024 * 1024;
    static final int MIN_BLOCK_SIZE = 1;
    static final int MAX_BLOCK_SIZE = 1000;
    
    private Boolean isDeNovo = null;
    private SequenceClusterListImpl list;
    private final List<ClcObject> buffer;
    private int estimatedSizeInBuffer;
    /**
     * -1 until the first flush, then the block size that later adds flush at.
     */
    private int bufferSize = -1;
    private int count;

    SequenceClusterListBuilderImpl() {
        buffer = new ArrayList<>();
    }

    public void add(AssemblySequenceCluster cluster) {
        addObject(cluster, cluster.isDeNovoResult());
    }

    public void add(Sequence emptyCluster, boolean isDeNovo) {
        if(!(emptyCluster instanceof NucleotideSequence)) {
            throw new IllegalArgumentException("Invalid reference or contig: " + emptyCluster);
        }
        addObject(emptyCluster, isDeNovo);
    }

    private void addObject(ClcObject o, Boolean isDeNovo) {
        ClcObject container = o.getContainerObject();
        // An object already held by some other container is rejected; one that already sits inside
        // this list is let through.
        if(container != null && list != container) {
            throw new IllegalArgumentException("Cannot add contained cluster to builder");
        }
        
        if(this.isDeNovo == null) {
            this.isDeNovo = isDeNovo;
        } else if(isDeNovo != null && this.isDeNovo != isDeNovo) {
            throw new IllegalArgumentException("Unexpected cluster type. Expected de novo: " + this.isDeNovo);
        }

        if(list == null) {
            int estSize = EstimateSize.of(o);
            // Example: with 1000 objects buffered, adding the 1001st flushes first and the block
            // size becomes 1000. A first object over 5 MiB is buffered without a flush because
            // count is still 0, so the next add flushes a block of one.
            if(MIN_BLOCK_SIZE <= count && (ESTIMATED_SIZE_THRESHOLD <= estimatedSizeInBuffer + estSize || count == MAX_BLOCK_SIZE)) {
                flushBuffer();
            }
            estimatedSizeInBuffer += estSize;
        } else if(buffer.size() == bufferSize) {
            flushBuffer();
        }
        
        buffer.add(o);
        ++count;
    }

    private void flushBuffer() {
        if(list == null) {
            // With nothing ever added, the list defaults to non-de-novo and, through Math.max, to
            // a block size of 1.
            if (isDeNovo == null) {
                isDeNovo = false;
            }
            bufferSize = Math.max(MIN_BLOCK_SIZE, buffer.size());
            list = new SequenceClusterListImpl(isDeNovo, bufferSize);
            UsageCache.getInstance().cache(list);
        }
        if(!buffer.isEmpty()) {
            list.addData(buffer);
            buffer.clear();
        }
    }
    
    public int getCount() {
        return count;
    }

    @Override
    public List<AssemblySequenceCluster> getClusters() {
        // Before the first flush the result is a filtered snapshot of the buffer; afterwards the
        // buffer is flushed so the list holds every add.
        if(list == null) {
            List<AssemblySequenceCluster> result = new ArrayList<>();
            for(ClcObject o : buffer) {
                if(o instanceof AssemblySequenceCluster) {
                    result.add((AssemblySequenceCluster) o);
                }
            }
            return Collections.unmodifiableList(result);
        }
        flushBuffer();
        return list.getClusters();
    }

    @Override
    public List<Sequence> getEmptyClusters() {
        if(list == null) {
            List<Sequence> result = new ArrayList<>();
            for(ClcObject o : buffer) {
                if(o instanceof Sequence) {
                    result.add((Sequence) o);
                }
            }
            return Collections.unmodifiableList(result);
        }
        flushBuffer();
        return list.getEmptyClusters();
    }

    public List<ClcObject> getAllClusters() {
        if(list == null) {
            return Collections.unmodifiableList(buffer);
        }
        flushBuffer();
        return list.getAllClusters();
    }
    
    int getBlockSize() {
        return bufferSize;
    }

    @Override
    public SequenceClusterList finish() {
        flushBuffer();
        SequenceClusterList result = list;
        reset();
        return result;
    }

    @Override
    public void cleanup() {
        if(list != null) {
            list.increaseUsage();
            list.decreaseUsage();
        }
        for(ClcObject o : buffer) {
            o.increaseUsage();
            o.decreaseUsage();
        }
        reset();
    }

    /**
     * Restores the state of a new builder; finish calls it after taking the list, so a later add
     * starts a fresh list.
     */
    private void reset() {
        list = null;
        buffer.clear();
        estimatedSizeInBuffer = 0;
        bufferSize = -1;
        count = 0;
        isDeNovo = null;
    }

}
