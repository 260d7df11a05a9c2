/*
 * Binds SimpleMultiSearcher to a sequence cluster: a SequenceClusterIndexer enumerates its
 * sequences, and the selection hooks start from the cluster's active sequence at the start of its
 * selection. clear also rebuilds the indexer, so iteration restarts from the first sequence.
 */
package com.zalvevio.algorithms.search;

import com.zalvevio.api.clc.algorithms.search.SequenceClusterSearcher;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.SequenceClusterIndexer;

/**
 * Simple implementation of SequenceClusterSearcher.
 * An implementation based on the SequenceSearcher and on SimpleMultiSearcher.
 * @see SequenceSearcher
 * @see SequenceClusterSearcher
 * @see SimpleMultiSearcher
 */
public class SimpleSequenceClusterSearcher extends SimpleMultiSearcher implements SequenceClusterSearcher {
	private SequenceCluster cluster;

	public void setSequenceCluster(SequenceCluster cluster) {
		this.cluster = cluster;
		// The indexer is built with the same flag here and in clear, so a reset iterates the
		// sequences in the same way.
		setMultiIndexer(new SequenceClusterIndexer(cluster, true));
	}

	/**
	 * The new indexer is installed before the base soft reset; settings held by the inner
	 * searcher, such as matcher and strand, survive. Needs setSequenceCluster to have run first.
	 */
	public void clear() {
		setMultiIndexer(new SequenceClusterIndexer(cluster, true));
		super.clear();
	}

	protected SequenceLocator getSequenceFromSelection(MultiIndexer multiIndexer) {
		Sequence activeSequence = cluster.getActiveSequence();
		// An active sequence with no selected region does not count as a starting point, so the
		// search starts from the first sequence instead.
		if (activeSequence == null || activeSequence.getSelection().getRegion() == null) {
			return null;
		}
		return multiIndexer.getSequenceLocator(activeSequence);
	}

	protected int getSequencePositionFromSelection(MultiIndexer multiIndexer, SequenceLocator sequenceLocator) {
		Sequence sequence = multiIndexer.getSequence(sequenceLocator);
		Region ret = sequence.getSelection().getRegion();
		if (ret == null) {
			return -1;
		}
		// The lowest position of the first selected interval is the start: a selection beginning
		// at 40 makes the inner searcher test position 40 first.
		return ret.getIntervalAt(0).getFirstPos().getMin();
	}

}
