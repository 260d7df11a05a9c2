/*
 * Maps the stored lazy protein list value class to a fresh ProteinSequenceListImpl, so that a
 * persisted value of that class can be restored as a list object.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.list.ProteinLazySequenceListValue;
import com.zalvevio.data.persistence.Resolvable;

final class ProteinLazyListResolvable implements Resolvable {
    @Override
    public Class<?> getValueObjectClass() {
        return ProteinLazySequenceListValue.class;
    }

    @Override
    public Replaceable getReplaceable() {
        return new ProteinSequenceListImpl();
    }
}
