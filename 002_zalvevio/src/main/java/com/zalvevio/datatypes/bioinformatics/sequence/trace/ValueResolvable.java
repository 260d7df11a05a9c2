package com.zalvevio.datatypes.bioinformatics.sequence.trace;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.trace.TraceDataValue;
import com.zalvevio.data.persistence.Resolvable;

/**
 * Resolvable for TraceDV objects.
 * 
 * Extended to support "transformation" of old trace objects to new trace
 * objects.
 */
final class ValueResolvable implements Resolvable {
    @Override
    public Class<?> getValueObjectClass() {
        return TraceDataValue.class;
    }

    /**
     * The oldest format restores into OldTraceData, which migrateOldTraceData converts into new
     * trace data and quality scores.
     */
    @Override
    public Replaceable getReplaceable() {
        return new OldTraceData();
    }
    
}
