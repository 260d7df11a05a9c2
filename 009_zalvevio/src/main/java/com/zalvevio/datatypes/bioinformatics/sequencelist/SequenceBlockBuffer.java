package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.base.math.misc.ConstantSource;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.ArrayList;
import java.util.List;

/**
 * Accumulates BasicSequences in a buffer and commits them to the list 
 * periodically in blocks of a given block size.
 */
final class SequenceBlockBuffer implements Cleanupable {

    /**
     * Create buffer that stores up to the given number of sequences before
     * it automatically commits them to the list.
     * 
     * <p/>The list is not specified but will be acquired when {@link #flush() }
     * is called for a non-empty set of sequences.
     * 
     * @param list the source of the list to commit to
     * @param blockSize the number of sequences per block
     * @exceptionSafety No exceptions are thrown.
     */
    SequenceBlockBuffer(Source<SequenceList> list, int blockSize) {
        this.source = list;
        this.blockSize = blockSize;
        this.sequences = new ArrayList<BasicSequence>(blockSize);
    }
    
    /**
     * Create buffer that stores up to the block size of the given list.
     * 
     * @param list the list to commit to
     * @exceptionSafety No exceptions are thrown.
     */
    SequenceBlockBuffer(AbstractSequenceList list) {
        this(new ConstantSource<SequenceList>(list), list.getBlockSize());
        this.count = list.size();
    }
    
    /**
     * Add a sequence to the buffer.
     * 
     * <p>If the buffer is full the buffer is committed to the list.
     * 
     * @param sequence the sequence to add
     * @exceptionSafety No exceptions are thrown.
     */
    public void addSequence(BasicSequence sequence) {
        sequences.add(sequence);
        count++;
        if (sequences.size()==blockSize) {
            flush();
        }
    }
   
    /**
     * Commit buffered sequences to the list.
     * 
     * @exceptionSafety No exceptions are thrown.
     */
    public void flush() {
        if (!sequences.isEmpty()) {
            SequenceList list = source.get();
            for (int i = 0; i < sequences.size(); i++) {
                BasicSequence bs = sequences.get(i);
                if (bs instanceof Sequence) {
                    ((Sequence)bs).setContainerObject(list);
                }
            }
            list.asIoListofBasicSequences().addAll(sequences);
            sequences.clear();
        }
    }
    
    /**
     * Return the number of sequences counted so far, including those already
     * in the list when the buffer was created from it.
     * @return the total count
     * @exceptionSafety No exceptions are thrown.
     */
    public int size() {
        return count;
    }

    /**
     * {@inheritDoc} 
     * 
     * <p/>Cleanup increases and then decreases the usage of all sequences
     * still in the buffer, and empties the buffer.
     */
    @Override
    public void cleanup() {
        for (BasicSequence sequence : sequences) {
            if (sequence instanceof Sequence) {
                ((Sequence) sequence).increaseUsage();
                ((Sequence) sequence).decreaseUsage();
            }
        }
        sequences.clear();
    }

    /**
     * The internal block list.
     */
    protected List<BasicSequence> sequences;
    
    /**
     * The block size to use.
     */
    protected int blockSize;
    
    /**
     * The total number of sequences added.
     */
    protected int count;
    
    /**
     * The source of the sequence list used for blocked additions.
     */
    private final Source<SequenceList> source;
}
