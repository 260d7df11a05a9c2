/*
 * Holds the input sequences and parameters for an immune repertoire computation, and is created
 * only through begin(), the Builder setters and finish(). Both fields are set once, and the
 * sequences are kept as the Iterable passed in.
 */
package com.zalvevio.api.genomics.base.immune;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;

public class ImmuneRepertoireInput {

    private final Iterable<? extends NucleotideSequenceSource> inputSequences;

    private final ImmuneRepertoireParameters parameters;

    private ImmuneRepertoireInput(
            Iterable<? extends NucleotideSequenceSource> inputSequences,
            ImmuneRepertoireParameters parameters
    ) {
        this.inputSequences = inputSequences;
        this.parameters = parameters;
    }

    public Iterable<? extends NucleotideSequenceSource> getInputSequences() {
        return inputSequences;
    }

    public ImmuneRepertoireParameters getParameters() {
        return parameters;
    }

    public static Builder begin() {
        return new Builder();
    }

    public static class Builder {

        private Iterable<? extends NucleotideSequenceSource> inputSequences;

        private ImmuneRepertoireParameters parameters;

        public Builder inputSequences(Iterable<? extends NucleotideSequenceSource> inputSequences) {
            this.inputSequences = inputSequences;
            return this;
        }

        public Builder parameters(ImmuneRepertoireParameters parameters) {
            this.parameters = parameters;
            return this;
        }

        /**
         * Either value still null, whether never set or set to null, fails here with
         * IllegalStateException. The builder is left unchanged, so later finish calls build
         * further inputs from its current values.
         */
        public ImmuneRepertoireInput finish() throws IllegalStateException {
            if(inputSequences == null) {
                throw new IllegalStateException("Input sequences have not been set");
            }

            if(parameters == null) {
                throw new IllegalStateException("Parameters have not been set");
            }

            return new ImmuneRepertoireInput(inputSequences, parameters);
        }
    }
}
