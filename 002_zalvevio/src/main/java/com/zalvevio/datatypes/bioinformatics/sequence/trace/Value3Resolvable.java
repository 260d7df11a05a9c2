/*
 * Makes stored TraceData3Value objects resolve to a new TraceDataImpl, the same type
 * createTraceData restores from a TraceData3Value.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.trace;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.trace.TraceData3Value;
import com.zalvevio.data.persistence.Resolvable;

/**
 * Resolvable for TraceDV3 objects.
 *
 */
final class Value3Resolvable implements Resolvable {
    @Override
    public Class<?> getValueObjectClass() {
        return TraceData3Value.class;
    }

    @Override
    public Replaceable getReplaceable() {
        return new TraceDataImpl();
    }
}
