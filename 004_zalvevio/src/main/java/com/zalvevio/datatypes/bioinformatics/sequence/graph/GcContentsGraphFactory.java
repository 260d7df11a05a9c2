/*
 * Supplies GC-content sequence graphs with a caller-chosen window length and registers how a
 * stored GcContentsSequenceGraphValue is turned back into a graph. The resolvable creates an empty
 * graph whose restoreState then fills it from the stored value.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.graph;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.graph.SequenceGraph;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.graph.SequenceGraphFactory;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.graph.GcContentsSequenceGraphValue;
import com.zalvevio.data.persistence.Resolvable;

import java.util.List;

public class GcContentsGraphFactory implements SequenceGraphFactory
{
    @Override
    public SequenceGraph createGcContentsGraph(final int windowLength)
    {
        return new GcContentsSequenceGraph(windowLength);
    }
    
    public static List<Resolvable> getResolvables()
    {
        // The single resolvable pairs the value class with a fresh no-argument graph; the window
        // length is set later, when restoreState is called with the stored value.
        return CreateList.<Resolvable>with(new Resolvable()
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
        }).done();
    }
}
