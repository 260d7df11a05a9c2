/*
 * Resolves a persisted DnaLeanSequenceValue to a DnaLeanSequence: it names the value class and
 * builds a new replaceable on each call.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.DnaLeanSequenceValue;
import com.zalvevio.data.persistence.Resolvable;

final class DnaLeanSequenceResolver implements Resolvable {

    @Override
    public Class<?> getValueObjectClass() {
        return DnaLeanSequenceValue.class;
    }

    @Override
    public Replaceable getReplaceable() {
        return new DnaLeanSequence();
    }
}
