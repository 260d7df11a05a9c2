/*
 * Persistence hook that links the stored ReadGroupValue type to an empty ReadGroupImpl, which is
 * then restored from such a value.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.readgroup;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.readgroup.ReadGroupValue;
import com.zalvevio.data.persistence.Resolvable;

/** Used for persistence */
final class ReadGroupResolvable implements Resolvable {

    public Class<?> getValueObjectClass() {
        return ReadGroupValue.class;
    }

    public Replaceable getReplaceable() {
        return new ReadGroupImpl();
    }
}
