/*
 * Resolves ProteinLeanSequenceValue2 to a ProteinLeanSequence, the target shared with the
 * ProteinLeanSequenceValue and Value3 resolvers; each getReplaceable call returns a new instance.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinLeanSequenceValue2;
import com.zalvevio.data.persistence.Resolvable;

final class ProteinLeanSequenceValue2Resolver implements Resolvable {

    @Override
    public Class<?> getValueObjectClass() {
        return ProteinLeanSequenceValue2.class;
    }

    @Override
    public Replaceable getReplaceable() {
        return new ProteinLeanSequence();
    }
}
