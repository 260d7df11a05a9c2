/*
 * Tells persistence which value class this resolvable handles, AlignmentValue. It also supplies a
 * new, empty AlignmentImpl as the replaceable on each call.
 */
package com.zalvevio.datatypes.bioinformatics.alignment;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.alignment.AlignmentValue;
import com.zalvevio.data.persistence.Resolvable;

final class AlignmentValueResolvable implements Resolvable {
    @Override
    public Class<?> getValueObjectClass() {
        return AlignmentValue.class;
    }

    @Override
    public Replaceable getReplaceable() {
        return new AlignmentImpl();
    }
}
