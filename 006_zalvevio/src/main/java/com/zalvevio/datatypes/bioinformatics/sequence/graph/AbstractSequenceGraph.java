package com.zalvevio.datatypes.bioinformatics.sequence.graph;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.graph.SequenceGraph;
import com.zalvevio.data.bioinformatics.sequences.graph.AbstractSequenceGraphValue;

/**
 Abstract base class for Sequence Graphs. Currently there is no implemented functionality in
 this class.
 */
public abstract class AbstractSequenceGraph implements SequenceGraph  {



    /**
     Restores state for superclass properties.
     */
    protected final void restoreStateAbstractSequenceGraph(AbstractSequenceGraphValue value) {}

    /**
     Writes state for superclass properties.
     */
    protected final void writeReplaceAbstractSequenceGraph(AbstractSequenceGraphValue value) {}

}
