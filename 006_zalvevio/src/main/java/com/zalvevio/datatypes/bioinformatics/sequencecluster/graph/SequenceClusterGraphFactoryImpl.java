/*
 * Creates counter-based sequence cluster graphs and registers how they are restored.
 * createCounterGraph wraps a Counter in a new graph, and getResolvables pairs the graph's
 * value-object class with a no-arg graph instance that can take such a value in restoreState.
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
 * Factory for Sequence Cluster Graph
 */
public class SequenceClusterGraphFactoryImpl implements SequenceClusterGraphFactory {
	public SequenceClusterGraph createCounterGraph(final Counter counter) {
		return new CounterSequenceClusterGraph(counter);
	}

	/**
	 * The returned list holds exactly one Resolvable, covering only
	 * CounterSequenceClusterGraphValue.
	 */
	public static List<Resolvable> getResolvables() {
		return CreateList.with((Resolvable) new Resolvable() {
			public Replaceable getReplaceable() {
				// A new empty graph is made on each call, so no restored instances share state.
				return new CounterSequenceClusterGraph();
			}

			public Class<?> getValueObjectClass() {
				return CounterSequenceClusterGraphValue.class;
			}
		}).done();
	}
}
