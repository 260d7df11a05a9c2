/*
 * Resolves RnaLeanSequenceValue2 to an RnaLeanSequence, the target shared with the
 * RnaLeanSequenceValue and Value3 resolvers; each getReplaceable call returns a new instance.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.RnaLeanSequenceValue2;
import com.zalvevio.data.persistence.Resolvable;

final class RnaLeanSequenceValue2Resolver implements Resolvable {

    @Override
    public Class<?> getValueObjectClass() {
        return RnaLeanSequenceValue2.class;
    }

    @Override
    public Replaceable getReplaceable() {
        return new RnaLeanSequence();
    }
}
