/*
 * Resolves DNASequenceValue to a NucleotideSmartContainerSequence, not a DNA-specific type, which
 * is the target also used for RNASequenceValue and the nucleotide value resolvers.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.DNASequenceValue;
import com.zalvevio.data.persistence.Resolvable;

final class DnaSequenceValueResolver implements Resolvable {

    @Override
    public Class<?> getValueObjectClass() {
        return DNASequenceValue.class;
    }

    @Override
    public Replaceable getReplaceable() {
        return new NucleotideSmartContainerSequence();
    }
}
