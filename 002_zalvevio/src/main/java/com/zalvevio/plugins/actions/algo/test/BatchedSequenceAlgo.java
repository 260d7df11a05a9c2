/*
 * Applies a per-sequence edit to every sequence of one input SequenceList in chunks of 10000,
 * scheduling each chunk as a BatchTask on the executor. Subclasses supply processSequence.
 * processSequences takes the list, turns off undo recording, schedules the full chunks and then
 * the remainder, adds a history entry and posts the same list as output.
 */
package com.zalvevio.plugins.actions.algo.test;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

public abstract class BatchedSequenceAlgo extends Algo {
    final int chunkSize = 10000;

    public BatchedSequenceAlgo(ApplicationContext ctx) {
        super(ctx);
    }

    @Override
    public void calculate(OutputHandler output, CallableExecutor executor) throws AlgoException, InterruptedException {
        try {
            processSequences(output, executor);
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            throw new AlgoException(e);
        }
    }

    public final void processSequences(OutputHandler output, CallableExecutor executor) throws Exception {
        final SequenceList sequenceList = (SequenceList)getInputObjectsIterator().next();
        // Existing undo edits are dropped and a no-undo block is opened. endNoUndoBlock below
        // closes it after the history entry is added.
        sequenceList.getUndoManager().discardAllEdits();
        sequenceList.startNoUndoBlock();

        final int sequenceCount = sequenceList.size();

        // Get io_list of sequences for modification
        final IoList<BasicSequence> sequences =
                sequenceList.asIoListofBasicSequences();

        // This counts full chunks only: for 25000 sequences batchCount is 2, giving ranges
        // 0..10000 and 10000..20000, reported at progress 0 and 0.5.
        final int batchCount = sequenceCount / chunkSize;

        try {
            for (int batch = 0; batch < batchCount; batch += 1) {
                setProgress((double)batch / (double)batchCount);
                scheduleBatch(executor, sequenceList, batch * chunkSize, (batch + 1) * chunkSize, sequences);
            }
        } catch (Exception e) {
            throw e;
        }

        // Schedule last sequences
        scheduleBatch(executor, sequenceList, batchCount * chunkSize, sequenceCount, sequences);

        // In that example the remainder batch scheduled just above covers 20000..25000. With
        // exactly 20000 sequences it is the empty range 20000..20000, and with fewer than 10000 it
        // is the only batch.
        sequenceList.addHistory(AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(sequenceList, this));
        sequenceList.endNoUndoBlock();
        output.postOutputObjects(CreateList.of(sequenceList), this);
    }

    private void scheduleBatch(final CallableExecutor executor, final SequenceList sequenceList, final int first, final int last, final IoList<BasicSequence> sequences) throws Exception {
        executor.execute(new BatchTask(this, sequences, sequenceList, first, last));
    }

    /**
     * BatchSequenceModifier calls this once per element, passing the element's index n and the
     * owning list. The sequence must be changed in place.
     */
    protected abstract void processSequence(final BasicSequence sequence, int n, SequenceList sequenceList);

}
