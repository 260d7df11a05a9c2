package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.graph;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.Counter;

/**
 * Creates sequence cluster graphs.
 */
public interface SequenceClusterGraphFactory {

	/**
	 * A graph of what the counter counts at each alignment position.
	 */
	public SequenceClusterGraph createCounterGraph(Counter counter);
}
