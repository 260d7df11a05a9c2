/*
 * Immutable bundle of everything MultiplexImplementor.compute needs: the read objects, the
 * multiplex parameters, the consumer that receives result batches and the naming protocol for the
 * output. It is built only through begin(), chained setters and finish(), and the constructor is
 * private, so every instance has passed the checks in finish(). Read objects, parameters and
 * consumer are required; naming starts at the library's no-bin protocol and may be replaced.
 */
package com.zalvevio.genomics.base.algo.multiplex.implementor;

import com.zalvevio.api.clc.util.multiplexing.MultiPlexingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.genomics.base.multiplex.MultiplexParameters;

public class MultiplexImplementorInput {

    /**
     * Receives result batches one chunk at a time, in chunk order, from the implementor's
     * accumulator task.
     */
    private final DemultiplexedSequencesConsumer consumer;

    private final Iterable<? extends NucleotideSequenceSource> readObjects;

    private final MultiplexParameters params;

    private final MultiPlexingTools.MultiPlexByTagNamingProtocol naming;

    private MultiplexImplementorInput(
            Iterable<? extends NucleotideSequenceSource> readObjects,
            MultiplexParameters params,
            DemultiplexedSequencesConsumer consumer,
            MultiPlexingTools.MultiPlexByTagNamingProtocol naming) {
        this.readObjects = readObjects;
        this.params = params;
        this.consumer = consumer;
        this.naming = naming;
    }

    public Iterable<? extends NucleotideSequenceSource> getReadObjects() {
        return readObjects;
    }

    public MultiplexParameters getParams() {
        return params;
    }

    public DemultiplexedSequencesConsumer getConsumer() {
        return consumer;
    }

    public MultiPlexingTools.MultiPlexByTagNamingProtocol getNaming() {
        return naming;
    }

    public static Builder begin() {
        return new Builder();
    }

    public static class Builder {
        private Iterable<? extends NucleotideSequenceSource> readObjects;
        private MultiplexParameters params;
        private DemultiplexedSequencesConsumer consumer;
        /**
         * Used when naming(...) is never called, which is the case in MultiplexComputerImpl.
         */
        private MultiPlexingTools.MultiPlexByTagNamingProtocol naming = MultiPlexingTools.getNoBinNamingProtocol();

        public Builder readObjects(Iterable<? extends NucleotideSequenceSource> readObjects) {
            this.readObjects = readObjects;
            return this;
        }

        public Builder params(MultiplexParameters params) {
            this.params = params;
            return this;
        }

        public Builder consumer(DemultiplexedSequencesConsumer consumer) {
            this.consumer = consumer;
            return this;
        }

        /**
         * finish() does not check this value, so it is stored exactly as given.
         */
        public Builder naming(MultiPlexingTools.MultiPlexByTagNamingProtocol naming) {
            this.naming = naming;
            return this;
        }

        /**
         * Checks the three required values in order and throws IllegalStateException for the first
         * one that is missing. Each call builds a new instance from the builder's current values.
         */
        public MultiplexImplementorInput finish() {
            if (readObjects == null) {
                throw new IllegalStateException("No read objects have been set");
            }
            if (params == null) {
                throw new IllegalStateException("No params have been set");
            }
            if (consumer == null) {
                throw new IllegalStateException("No sequence consumer set");
            }
            return new MultiplexImplementorInput(readObjects, params, consumer, naming);
        }
    }

}
