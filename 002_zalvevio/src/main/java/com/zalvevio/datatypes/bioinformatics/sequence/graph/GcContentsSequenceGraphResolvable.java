/*
 * Persistence hook that links the stored GcContentsSequenceGraphValue type to an empty
 * GcContentsSequenceGraph, which is then restored from such a value.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.graph;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.graph.GcContentsSequenceGraphValue;
import com.zalvevio.data.persistence.Resolvable;

final class GcContentsSequenceGraphResolvable implements Resolvable {

    public Replaceable getReplaceable() {
        return new GcContentsSequenceGraph();
    }

    public Class<?> getValueObjectClass() {
        return GcContentsSequenceGraphValue.class;
    }
}
