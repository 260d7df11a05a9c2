/*
 * Buffers sequences and writes them in blocks to the list supplied by a Source. Each flush sets
 * every full Sequence's container to that list and then appends the whole buffer. totalCount
 * counts every add, including sequences still buffered, and cleanup() drops the buffer without
 * writing it.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.base.math.misc.ConstantSource;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.ArrayList;
import java.util.List;

final class SequenceBatch implements Cleanupable {

    /*package*/ SequenceBatch(Source<SequenceList> sequenceListSource, int batchSize) {
        this.source = sequenceListSource;
        this.blockSize = batchSize;
        sequences = new ArrayList<BasicSequence>(batchSize);
    }

    /*package*/ SequenceBatch(AbstractSequenceList list) {
        // Wraps the list in a constant source. The list's block size becomes the batch size.
        this(new ConstantSource<>(list), list.getBlockSize());
        // Counting starts at the list's current size, so getTotalCount reports the existing
        // entries plus those added. For example, a list of 250 followed by 3 adds gives 253.
        totalCount = list.size();
    }

    public void add(BasicSequence seq) {
        sequences.add(seq);
        totalCount++;
        // The check runs after each add, so with blockSize 100 the 100th add writes all 100. If
        // blockSize is 0 the check never matches, so nothing flushes until flush() is called
        // explicitly.
        if (sequences.size() == blockSize) flush();
    }

    public void flush() {
        // source.get() is reached only when there is something to write.
        if (sequences.isEmpty()) return;
        final SequenceList list = source.get();
        for (int i = 0,n = sequences.size(); i < n; i++) {
            final BasicSequence seq = sequences.get(i);
            // Each container is set before the add, so the list is already the sequence's
            // container when it enters.
            if (seq instanceof Sequence) {
                ((Sequence)seq).setContainerObject(list);
            }
        }
        list.asIoListofBasicSequences().addAll(sequences);
        sequences.clear();
    }

    public int getTotalCount() {
        return totalCount;
    }
    
    @Override
    public void cleanup() {
        // Unflushed sequences are dropped here and totalCount is not reduced, so the count may
        // include sequences that were never written.
        for (int i = 0,n = sequences.size(); i < n; i++) {
            final BasicSequence seq = sequences.get(i);
            if (seq instanceof Sequence) {
                ((Sequence)seq).increaseUsage();
                ((Sequence)seq).decreaseUsage();
            }
        }
        sequences.clear();
    }

    private final Source<SequenceList> source;
    protected List<BasicSequence> sequences;
    protected int blockSize;
    protected int totalCount;
}
