/*
 * Shared base for SequenceGraph implementations, giving subclasses fixed hooks to read their state
 * from an AbstractSequenceGraphValue and to write it back.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.graph;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.graph.SequenceGraph;
import com.zalvevio.data.bioinformatics.sequences.graph.AbstractSequenceGraphValue;

public abstract class SequenceGraphBase implements SequenceGraph {

    protected final void loadFromValue(AbstractSequenceGraphValue value) {
    }

    protected final void saveToValue(AbstractSequenceGraphValue value) {
    }
}
