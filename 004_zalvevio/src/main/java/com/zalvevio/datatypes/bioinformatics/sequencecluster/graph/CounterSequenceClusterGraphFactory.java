/*
 * Creates sequence cluster graphs that plot a single Counter, and tells the persistence layer how
 * to rebuild them. createCounterGraph wraps the given Counter in a new graph. getResolvables
 * returns a list with one Resolvable, which pairs an empty graph with
 * CounterSequenceClusterGraphValue as the class of its stored value object.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster.graph;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.Counter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.graph.SequenceClusterGraph;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.graph.SequenceClusterGraphFactory;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.graph.CounterSequenceClusterGraphValue;
import com.zalvevio.data.persistence.Resolvable;

import java.util.List;

/**
 * Factory methods for counter sequence cluster graphs. This kind of graphs has no parameters.
 *
 */
public class CounterSequenceClusterGraphFactory implements SequenceClusterGraphFactory {

    public CounterSequenceClusterGraphFactory() {
    }

    /**
     * The counter is not checked here; a null counter only fails later, when getGraphName,
     * getValue or writeReplace use it.
     */
    public SequenceClusterGraph createCounterGraph(Counter counter) {
        return new CounterSequenceClusterGraph(counter);
    }

    /**
     * Get resolvables
     * @return Factory returned resolvables
     */
    public static List<Resolvable> getResolvables() {

        return CreateList.<Resolvable>with(
                new Resolvable() {
                    @Override
                    public Replaceable getReplaceable() {
                        // The no-argument constructor leaves the counter null until restoreState
                        // sets it from a CounterSequenceClusterGraphValue.
                        return new CounterSequenceClusterGraph();
                    }

                    @Override
                    public Class<?> getValueObjectClass() {
                        // Links the stored value-object class to the empty graph above, so a value
                        // of this class can be matched to the object that restores it.
                        return CounterSequenceClusterGraphValue.class;
                    }
                })
                .done();
    }
}
