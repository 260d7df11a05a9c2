package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.base.math.misc.ConstantSource;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Utility class for implementing the buffer layer for {@link SequenceListBuilder}.
 */
final class SequenceListBuffer implements Cleanupable
{
    /**
     * Queried on every non-empty flush, so the target list need not exist until the first block is
     * written.
     */
    private final Source<SequenceList> listSource;
    private ExecutorService executorService;
    /** As this is externally visible, use with extreme care. The sequenceBuffer is switched in the instance upon
     * flush. Code holding on to the list member will incorrectly have the wrong instance. */
    protected List<BasicSequence> sequenceBuffer;
    protected int blockSize;
    protected int sequenceCount;

    /**
     * Creates a buffered sequence list, appending to the {@code SequenceList} found at {@code listSource} at flush.
     *
     * @param listSource the source to append to upon flush
     * @param blockSize the size to flush at
     */
    SequenceListBuffer(Source<SequenceList> listSource, int blockSize)
    {
        this.listSource = listSource;
        this.blockSize = blockSize;
        sequenceBuffer = new ArrayList<>(blockSize);
    }

    /**
     * Creates a buffered sequence list, appending sequences to the specified list.
     *
     * @param list the list to append to upon flush
     */
    SequenceListBuffer(AbstractSequenceList list) {
        this(new ConstantSource<>(list), list.getBlockSize());
        // Counting starts at the list's current size, so getSequenceCount reports the total
        // including sequences already in the list.
        sequenceCount = list.size();
    }

    /**
     * Adds the specified sequence to the list being built.
     *
     * @see SequenceListBuilder#addSequence
     */
    public void addSequence(BasicSequence sequence)
    {
        sequenceBuffer.add(sequence);
        ++sequenceCount;
        // With a blockSize of 1 or more, this equality check keeps the buffer from ever holding
        // more than blockSize sequences.
        if (sequenceBuffer.size() == blockSize)
        {
            flush();
        }
    }

    /**
     * Flushes any pending sequences to the under-laying {@code SequenceList}.
     */
    public void flush() {
        // Returning before listSource.get() means an empty flush never fetches or creates the
        // target list.
        if(sequenceBuffer.isEmpty()) {
            return;
        }
        SequenceList list = listSource.get();
        // Loop buffered sequences and set containment to the target of flush
        int n = sequenceBuffer.size();
        // Containment is set on the calling thread before the sequences are handed to any
        // executor.
        for(int i = 0; i < n; i++) {
            BasicSequence bs = sequenceBuffer.get(i);
            if (bs instanceof Sequence) {
                ((Sequence) bs).setContainerObject(list);
            }
        }
        if (executorService == null) {
            list.asIoListofBasicSequences().addAll(sequenceBuffer);
            sequenceBuffer.clear();
        } else {
            // The background task keeps the old buffer and a new one is allocated, so later adds
            // never touch a list still being appended in the background. This is why
            // sequenceBuffer must not be cached.
            List<BasicSequence> localSequenceBuffer = sequenceBuffer;
            executorService.submit(() -> list.asIoListofBasicSequences().addAll(localSequenceBuffer));
            sequenceBuffer = new ArrayList<>(blockSize);
        }
    }

    /**
     * Gets the number of sequences added to this builder. This numbers counts all sequences added up to ( {@code flush()} ).
     * The count can include sequence not yet added to the under-laying {@code SequenceList}.
     */
    public int getSequenceCount()
    {
        return sequenceCount;
    }

    @Override
    public void cleanup()
    {
        // Each increaseUsage is paired with a decreaseUsage, leaving the usage count unchanged;
        // SequenceListBuilderImpl calls this pair evict.
        for (BasicSequence bs : sequenceBuffer)
        {
            if (bs instanceof Sequence)
            {
                ((Sequence) bs).increaseUsage();
                ((Sequence) bs).decreaseUsage();
            }
        }
        sequenceBuffer.clear();
    }

    /**
     * Null makes later flushes append on the calling thread.
     */
    void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }
}
