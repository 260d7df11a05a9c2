/*
 * Creates the GC-content sequence graph for a given window size and lists the persistence hooks
 * needed to turn stored graph values back into objects.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.graph;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.graph.SequenceGraph;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.graph.SequenceGraphFactory;
import com.zalvevio.data.persistence.Resolvable;

import java.util.List;

public class SequenceGraphFactoryImpl implements SequenceGraphFactory {

    public SequenceGraph createGcContentsGraph(int windowSize) {
        return new GcContentsSequenceGraph(windowSize);
    }

    /**
     * The list holds one resolvable, the one that maps stored GC-content graph values back to
     * graph objects.
     */
    public static List<Resolvable> getResolvables() {
        Resolvable r = new GcContentsSequenceGraphResolvable();
        return CreateList.with(r).done();
    }

}
