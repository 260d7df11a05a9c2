/*
 * Declares the shared base type for sequence cluster graphs; its two empty hooks let subclasses
 * route save and restore through the superclass, and they add nothing to the value object yet.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster.graph;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.graph.SequenceClusterGraph;
import com.zalvevio.data.bioinformatics.sequencecluster.graph.AbstractSequenceClusterGraphValue;

/**
 * Superclass for sequence cluster graphs
 */
public abstract class AbstractSequenceClusterGraph implements SequenceClusterGraph {
	/**
	 * Called by subclasses from restoreState before they read their own fields; it restores
	 * nothing at this level.
	 */
	protected final void restoreStateAbstractSequenceClusterGraph(final AbstractSequenceClusterGraphValue valueObject) {
	}

	/**
	 * Called by subclasses from writeReplace before they fill their own fields; it writes nothing
	 * at this level.
	 */
	protected final void writeReplaceAbstractSequenceClusterGraph(final AbstractSequenceClusterGraphValue valueObject) {
	}
}
