/*
 * Pairs the input sequence sources with the parameters for a demultiplex run. Instances come only
 * from the nested builder, because the constructor is private. Builder setters may be called in
 * any order and repeated, and the last value wins. finish then requires both values to be set.
 */
package com.zalvevio.api.genomics.base.multiplex;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;

public class MultiplexInput {
    /**
     * Stored by reference, so the sources are iterated only when a consumer walks them, and
     * changes to the underlying collection stay visible.
     */
    private final Iterable<? extends NucleotideSequenceSource> inputSequences;
    private final MultiplexParameters parameters;

    private MultiplexInput(Iterable<? extends NucleotideSequenceSource> inputSequences, MultiplexParameters parameters) {
        this.inputSequences = inputSequences;
        this.parameters = parameters;
    }

    public Iterable<? extends NucleotideSequenceSource> getInputSequences() {
        return inputSequences;
    }

    public MultiplexParameters getParameters() {
        return parameters;
    }

    public static Builder begin() {
        return new Builder();
    }

    public static class Builder {
        private Iterable<? extends NucleotideSequenceSource> inputSequences;
        private MultiplexParameters parameters;

        public Builder inputSequences(Iterable<? extends NucleotideSequenceSource> inputSequences) {
            this.inputSequences = inputSequences;
            return this;
        }

        public Builder parameters(MultiplexParameters parameters) {
            this.parameters = parameters;
            return this;
        }

        /**
         * Null checks run sequences first, so with neither value set the message names the
         * sequences. An empty iterable passes. The builder can be finished more than once, and
         * each call gives a new input sharing the same values.
         */
        public MultiplexInput finish() {
            if (inputSequences == null) {
                throw new IllegalStateException("Input sequences must be set");
            }
            if (parameters == null) {
                throw new IllegalStateException("Parameters must be set");
            }

            return new MultiplexInput(inputSequences, parameters);
        }
    }
}
