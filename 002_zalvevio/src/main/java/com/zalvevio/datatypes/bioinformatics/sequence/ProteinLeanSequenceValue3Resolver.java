/*
 * Resolves ProteinLeanSequenceValue3 to a ProteinLeanSequence, the target shared with the
 * ProteinLeanSequenceValue and Value2 resolvers; each getReplaceable call returns a new instance.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinLeanSequenceValue3;
import com.zalvevio.data.persistence.Resolvable;

final class ProteinLeanSequenceValue3Resolver implements Resolvable {

    @Override
    public Class<?> getValueObjectClass() {
        return ProteinLeanSequenceValue3.class;
    }

    @Override
    public Replaceable getReplaceable() {
        return new ProteinLeanSequence();
    }
}
