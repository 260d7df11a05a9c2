/*
 * Implements MultiplexComputer by handing the work to MultiplexImplementor. demultiplex packs the
 * input sequences and parameters, together with an adapter around the output handler, into a
 * MultiplexImplementorInput, and leaves the naming protocol at the builder's default. It then
 * blocks in compute until all input has been processed. The adapter turns each batch the
 * implementor delivers into single demultiplexedSequence calls, in batch order.
 */
package com.zalvevio.genomics.base.algo.multiplex.computer;

import com.zalvevio.api.clc.util.multiplexing.DemultiplexedSequence;
import com.zalvevio.api.genomics.base.multiplex.MultiplexComputer;
import com.zalvevio.api.genomics.base.multiplex.MultiplexComputerException;
import com.zalvevio.api.genomics.base.multiplex.MultiplexContext;
import com.zalvevio.api.genomics.base.multiplex.MultiplexInput;
import com.zalvevio.api.genomics.base.multiplex.MultiplexOutputHandler;
import com.zalvevio.genomics.base.algo.multiplex.implementor.DemultiplexedSequencesConsumer;
import com.zalvevio.genomics.base.algo.multiplex.implementor.MultiplexImplementor;
import com.zalvevio.genomics.base.algo.multiplex.implementor.MultiplexImplementorInput;

public class MultiplexComputerImpl implements MultiplexComputer {

    @Override
    public void demultiplex(
            MultiplexInput input,
            MultiplexOutputHandler outputHandler,
            MultiplexContext ctx) throws MultiplexComputerException, InterruptedException {
        MultiplexImplementorInput implementorInput = MultiplexImplementorInput.begin()
                .readObjects(input.getInputSequences())
                .params(input.getParameters())
                .consumer(new MultiplexOutputHandlerAsDemultiplexedSequencesConsumer(outputHandler))
                .finish();
        MultiplexImplementor.compute(implementorInput, ctx);
    }

    /**
     * Bridges the batch-based consumer interface to the per-sequence output handler; it holds no
     * state beyond the handler.
     */
    private static class MultiplexOutputHandlerAsDemultiplexedSequencesConsumer
            implements DemultiplexedSequencesConsumer {

        private final MultiplexOutputHandler outputHandler;

        public MultiplexOutputHandlerAsDemultiplexedSequencesConsumer(MultiplexOutputHandler outputHandler) {
            this.outputHandler = outputHandler;
        }

        @Override
        public void demultiplexedSequences(Iterable<? extends DemultiplexedSequence> sequences) {
            // Runs on the implementor's accumulator task and forwards one sequence at a time, in
            // iteration order.
            for (DemultiplexedSequence sequence : sequences) {
                outputHandler.demultiplexedSequence(sequence);
            }
        }

    }
}
