package com.zalvevio.datatypes.bioinformatics.sequencecluster.graph;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.graph.SequenceClusterGraph;
import com.zalvevio.data.bioinformatics.sequencecluster.graph.AbstractSequenceClusterGraphValue;

/**
 * Abstract base implementation of {@link SequenceClusterGraph} providing hooks to save/restore the
 * common state for this kind of object.
 */

public abstract class AbstractSequenceClusterGraph implements SequenceClusterGraph {

	/**
	 * Both hooks store nothing. They are final, so subclasses cannot change how the shared part is
	 * saved and restored.
	 */
	final protected void restoreAbstractState(final AbstractSequenceClusterGraphValue value) {
	}

	final protected void writeAbstractState(final AbstractSequenceClusterGraphValue value) {
	}
}
