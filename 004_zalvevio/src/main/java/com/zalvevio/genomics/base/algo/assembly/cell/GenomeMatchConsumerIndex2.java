/*
 * Match consumer index that sends every match, for any reference index and read source, to a
 * single disposing match consumer created in the constructor. Reference names and lengths come
 * from the genome's chromosome at that index, and cleanup releases nothing.
 */
package com.zalvevio.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;

/*
 * Match consumer index that hands every match to one disposing match consumer.
 */
public class GenomeMatchConsumerIndex2 implements CasMatchResult.MatchConsumerIndex {
	private final Genome genome;
	private final MatchConsumer consumer;

	public GenomeMatchConsumerIndex2(Genome genome) {
		this.genome = genome;
		this.consumer = FactoryManager.getInstance().getSequenceClusterFactory().createDisposingMatchConsumer();
	}

	@Override
	public void cleanup() {
	}

	@Override
	public MatchConsumer getMatchConsumer(int referenceIndex, MatchCasBuilder.ReadSource source) {
		// The same instance is returned for every call; referenceIndex and source are ignored.
		return consumer;
	}

	@Override
	public String getReferenceName(int referenceIndex) {
		return genome.chromosome(referenceIndex).getName();
	}

	@Override
	public int getReferenceLength(int referenceIndex) {
		return genome.chromosome(referenceIndex).getLength();
	}
}
