/*
 * Resolves ProteinSequenceValue to a new ProteinSmartContainerSequence, the same target as the
 * protein composite and smart container resolvers, building a fresh instance per call.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinSequenceValue;
import com.zalvevio.data.persistence.Resolvable;

final class ProteinSequenceValueResolver implements Resolvable {

    @Override
    public Class<?> getValueObjectClass() {
        return ProteinSequenceValue.class;
    }

    @Override
    public Replaceable getReplaceable() {
        return new ProteinSmartContainerSequence();
    }
}
