/*
 * Declares a cleanupable collector that takes alignment matches by integer id and, in finish,
 * hands pairs of clusters with alignments to a consumer.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;

public interface PairEndBrokenPairCollector extends Cleanupable {

	public int finish(PairEndBrokenPairConsumer consumer, Activity activity) throws InterruptedException;

	public boolean addMatch(ScatteredLocalAlignment match, int matchId);

	public interface PairEndBrokenPairConsumer {

		/**
		 * Each call receives two clusters, each with its own alignment.
		 */
		public void consume(AssemblySequenceCluster pair1, ScatteredLocalAlignment csa1, AssemblySequenceCluster pair2,
				ScatteredLocalAlignment csa2);

	}

}
