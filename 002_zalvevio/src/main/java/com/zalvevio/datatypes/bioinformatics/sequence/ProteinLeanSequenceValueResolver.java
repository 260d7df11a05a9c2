/*
 * Resolves ProteinLeanSequenceValue to a ProteinLeanSequence, the target shared with the Value2
 * and Value3 resolvers; each getReplaceable call returns a new instance.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinLeanSequenceValue;
import com.zalvevio.data.persistence.Resolvable;

final class ProteinLeanSequenceValueResolver implements Resolvable {

    @Override
    public Class<?> getValueObjectClass() {
        return ProteinLeanSequenceValue.class;
    }

    @Override
    public Replaceable getReplaceable() {
        return new ProteinLeanSequence();
    }
}
