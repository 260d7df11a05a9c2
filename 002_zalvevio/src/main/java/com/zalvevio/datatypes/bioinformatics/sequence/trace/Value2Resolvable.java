/*
 * Makes stored TraceData2Value objects resolve to a new TraceDataImpl, the same type the version-3
 * resolver returns.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.trace;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.trace.TraceData2Value;
import com.zalvevio.data.persistence.Resolvable;

/**
 * Resolvable for TraceDV2 objects.
 *
 */
final class Value2Resolvable implements Resolvable {
    @Override
    public Class<?> getValueObjectClass() {
        return TraceData2Value.class;
    }

    @Override
    public Replaceable getReplaceable() {
        return new TraceDataImpl();
    }
}
