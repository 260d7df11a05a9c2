/*
 * Registers CounterSequenceClusterGraph with the persistence layer by supplying an empty graph to
 * be filled from a CounterSequenceClusterGraphValue, the value class it resolves.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster.graph;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.graph.CounterSequenceClusterGraphValue;
import com.zalvevio.data.persistence.Resolvable;

final class CounterSequenceClusterGraphResolvable implements Resolvable {
	public Replaceable getReplaceable() {
		return new CounterSequenceClusterGraph();
	}

	public Class<?> getValueObjectClass() {
		return CounterSequenceClusterGraphValue.class;
	}
}
