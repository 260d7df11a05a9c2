/*
 * Maps the stored nucleotide sequence list value class to a fresh NucleotideSequenceListImpl, so
 * that a persisted value of that class can be restored as a list object.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.list.NucleotideSequenceListValue;
import com.zalvevio.data.persistence.Resolvable;

final class NucleotideListResolvable implements Resolvable {

    @Override
    public Class<?> getValueObjectClass() {
        return NucleotideSequenceListValue.class;
    }

    @Override
    public Replaceable getReplaceable() {
        return new NucleotideSequenceListImpl();
    }

}
