package com.zalvevio.genomics.base.algo.multiplex.implementor;

import com.zalvevio.api.clc.util.multiplexing.DemultiplexedSequence;

/**
 * A {@linkplain DemultiplexedSequencesConsumer} can be used by an executing de-multiplexing
 * computation to provide results to the invocator of the computation.
 */
public interface DemultiplexedSequencesConsumer {

    /**
     * Handle the given sequences.
     * @param iter Sequences.
     */
    void demultiplexedSequences(Iterable<? extends DemultiplexedSequence> iter);
}
