package com.zalvevio.datatypes.bioinformatics.sequence.graph;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.graph.SequenceGraph;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.graph.SequenceGraphFactory;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.graph.GcContentsSequenceGraphValue;
import com.zalvevio.data.persistence.Resolvable;

import java.util.List;

/**
 Factory for creating implementation-specific <code>SequenceGraph</code>s.
 */
public class SequenceGraphFactoryImpl implements SequenceGraphFactory {
    /**
     Creates a GC contents graph for DNA sequences using the specified window width.

     @param windowLength  length of window used for computing GC contents per residue
     @return graph
     */
    @Override
    public SequenceGraph createGcContentsGraph(int windowLength) {
        // Throws IllegalArgumentException unless the window length is positive and odd.
        return new GcContentsSequenceGraph(windowLength);
    }

    /**
     Supports resolving <code>Resolvable</code>s for <code>SequenceGraph</code>s.
     */
    public static List<Resolvable> getResolvables() {
        // Maps GcContentsSequenceGraphValue back to a graph. An empty instance is created first,
        // and its windows stay zero until restoreState fills them.
        return CreateList.<Resolvable>with(

            new Resolvable() {
                //support for resolve
                @Override
                public Replaceable getReplaceable() {
                    return new GcContentsSequenceGraph();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return GcContentsSequenceGraphValue.class;
                }
        }).done();
    }
}
