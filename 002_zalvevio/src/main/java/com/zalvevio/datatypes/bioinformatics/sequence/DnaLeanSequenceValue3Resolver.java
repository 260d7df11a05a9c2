/*
 * Resolves DnaLeanSequenceValue3 to a DnaLeanSequence, the same target as the DnaLeanSequenceValue
 * and Value2 resolvers; each getReplaceable call returns a new instance.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.DnaLeanSequenceValue3;
import com.zalvevio.data.persistence.Resolvable;

final class DnaLeanSequenceValue3Resolver implements Resolvable {

    @Override
    public Class<?> getValueObjectClass() {
        return DnaLeanSequenceValue3.class;
    }

    @Override
    public Replaceable getReplaceable() {
        return new DnaLeanSequence();
    }
}
