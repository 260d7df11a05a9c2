package com.zalvevio.datatypes.bioinformatics.sequencecluster.graph;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.Counter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.graph.SequenceClusterGraph;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.graph.SequenceClusterGraphFactory;
import com.zalvevio.data.persistence.Resolvable;

import java.util.List;

/**
 * Standard implementation of {@link SequenceClusterGraphFactory}.
 */

public class SequenceClusterGraphFactoryImpl implements SequenceClusterGraphFactory {
	public SequenceClusterGraph createCounterGraph(final Counter counter) {
		return new CounterSequenceClusterGraph(counter);
	}


	///// System Services - resolvable for state
	/** Returns a list of resolvables for resolving persistent values associated within this factory.
	 */
	public static List<Resolvable> getResolvables() {
		// Each resolvable maps a stored value class to a fresh object. Any new persisted graph
		// type needs an entry here, or its stored values cannot be turned back into graphs.
		return CreateList
				.with(new CounterSequenceClusterGraphResolvable())
				.done();
	}
}
