/*
 * Resolves NucleotideCompositeSequenceValue to a new NucleotideSmartContainerSequence, so
 * nucleotide composite and smart container values share one target type; each call builds a fresh
 * instance.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.NucleotideCompositeSequenceValue;
import com.zalvevio.data.persistence.Resolvable;

final class NucleotideCompositeSequenceValueResolver implements Resolvable {
    @Override
    public Class<?> getValueObjectClass() {
        return NucleotideCompositeSequenceValue.class;
    }

    @Override
    public Replaceable getReplaceable() {
        return new NucleotideSmartContainerSequence();
    }
}
