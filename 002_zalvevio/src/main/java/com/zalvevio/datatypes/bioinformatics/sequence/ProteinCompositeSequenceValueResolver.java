/*
 * Resolves ProteinCompositeSequenceValue to a new ProteinSmartContainerSequence, the same target
 * as ProteinSequenceValue and ProteinSmartContainerSequenceValue; no instance is shared between
 * calls.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinCompositeSequenceValue;
import com.zalvevio.data.persistence.Resolvable;

final class ProteinCompositeSequenceValueResolver implements Resolvable {
    @Override
    public Class<?> getValueObjectClass() {
        return ProteinCompositeSequenceValue.class;
    }

    @Override
    public Replaceable getReplaceable() {
        return new ProteinSmartContainerSequence();
    }
}
