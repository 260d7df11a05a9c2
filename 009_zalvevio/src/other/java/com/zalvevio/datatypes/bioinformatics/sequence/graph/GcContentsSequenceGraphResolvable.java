/*
 * Links the stored value class GcContentsSequenceGraphValue to the Replaceable that restores it;
 * each getReplaceable call returns a new GcContentsSequenceGraph.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.graph;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.graph.GcContentsSequenceGraphValue;
import com.zalvevio.data.persistence.Resolvable;

final class GcContentsSequenceGraphResolvable implements Resolvable
{
    @Override
    public Replaceable getReplaceable()
    {
        return new GcContentsSequenceGraph();
    }

    @Override
    public Class<?> getValueObjectClass()
    {
        return GcContentsSequenceGraphValue.class;
    }
}
