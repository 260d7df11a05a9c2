/*
 * Resolves RnaLeanSequenceValue to an RnaLeanSequence, the target shared with the Value2 and
 * Value3 resolvers; each getReplaceable call returns a new instance.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.RnaLeanSequenceValue;
import com.zalvevio.data.persistence.Resolvable;

final class RnaLeanSequenceValueResolver implements Resolvable {
    @Override
    public Class<?> getValueObjectClass() {
        return RnaLeanSequenceValue.class;
    }

    @Override
    public Replaceable getReplaceable() {
        return new RnaLeanSequence();
    }
}
