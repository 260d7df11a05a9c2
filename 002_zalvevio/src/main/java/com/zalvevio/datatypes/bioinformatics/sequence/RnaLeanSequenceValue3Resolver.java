/*
 * Resolves RnaLeanSequenceValue3 to an RnaLeanSequence, the target shared with the
 * RnaLeanSequenceValue and Value2 resolvers; each getReplaceable call returns a new instance.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.RnaLeanSequenceValue3;
import com.zalvevio.data.persistence.Resolvable;

final class RnaLeanSequenceValue3Resolver implements Resolvable {

    @Override
    public Class<?> getValueObjectClass() {
        return RnaLeanSequenceValue3.class;
    }

    @Override
    public Replaceable getReplaceable() {
        return new RnaLeanSequence();
    }
}
