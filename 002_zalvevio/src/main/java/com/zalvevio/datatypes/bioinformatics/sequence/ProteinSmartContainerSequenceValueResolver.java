/*
 * Resolves ProteinSmartContainerSequenceValue to a ProteinSmartContainerSequence, the target
 * shared with the ProteinSequenceValue and protein composite resolvers; getReplaceable returns a
 * new instance per call.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinSmartContainerSequenceValue;
import com.zalvevio.data.persistence.Resolvable;

final class ProteinSmartContainerSequenceValueResolver implements Resolvable {

    @Override
    public Class<?> getValueObjectClass() {
        return ProteinSmartContainerSequenceValue.class;
    }

    @Override
    public Replaceable getReplaceable() {
        return new ProteinSmartContainerSequence();
    }
}
