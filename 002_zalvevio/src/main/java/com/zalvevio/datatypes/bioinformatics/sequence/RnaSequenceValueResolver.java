/*
 * Resolves RNASequenceValue to a NucleotideSmartContainerSequence, not an RnaLeanSequence, sharing
 * that target with the DNA and nucleotide resolvers; each call builds a new instance.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.RNASequenceValue;
import com.zalvevio.data.persistence.Resolvable;

final class RnaSequenceValueResolver implements Resolvable {

    @Override
    public Class<?> getValueObjectClass() {
        return RNASequenceValue.class;
    }

    @Override
    public Replaceable getReplaceable() {
        return new NucleotideSmartContainerSequence();
    }
}
