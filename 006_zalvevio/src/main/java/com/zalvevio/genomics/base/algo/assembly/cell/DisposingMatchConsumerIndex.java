/*
 * Serves as a match consumer index that keeps no matches: every reference index gets the same
 * disposing consumer from the sequence cluster factory, while reference names and lengths still
 * come from the genome by index.
 */
package com.zalvevio.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;

public class DisposingMatchConsumerIndex implements CasMatchResult.MatchConsumerIndex {

	private final Genome genome;
	private final MatchConsumer consumer;

	public DisposingMatchConsumerIndex(Genome genome) {
		this.genome = genome;
		// One consumer is created here and shared by all references for the lifetime of the index.
		consumer = FactoryManager.getInstance().getSequenceClusterFactory().createDisposingMatchConsumer();
	}

	public void cleanup() {
		// nothing
	}

	public MatchConsumer getMatchConsumer(int referenceIndex, MatchCasBuilder.ReadSource readSource) {
		return consumer;
	}

	public String getReferenceName(int referenceIndex) {
		return genome.chromosome(referenceIndex).getName();
	}

	public int getReferenceLength(int referenceIndex) {
		return genome.chromosome(referenceIndex).getLength();
	}
}
