/*
 * Supplies one fixed pair of indexes. Matches go into a genome-wide index driven by a reference
 * assembly strategy in CLUSTER result mode, and reads go into a chromosome track index. Both
 * creation methods ignore the parameters argument.
 */
package com.zalvevio.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.genomics.base.algo.assembly.cell.ChromosomeTrackMatchConsumerIndex;
import com.zalvevio.genomics.base.algo.assembly.cell.GenomeMatchConsumerIndex;
import com.zalvevio.genomics.base.algo.assembly.cell.ReferenceAssemblyStrategy;

public class DefaultConsumerIndexFactory implements ConsumerIndexFactory {

	@Override
	public CasMatchResult.MatchConsumerIndex createMatchConsumerIndex(
			Genome genome, AlgoParameters parameters)
			throws InterruptedException {
		return new GenomeMatchConsumerIndex( genome, new ReferenceAssemblyStrategy(ReferenceAssemblyStrategy.ResultMode.CLUSTER) );
	}

	@Override
	public CasMatchResult.MatchConsumerIndex createReadConsumerIndex(
			Genome genome, AlgoParameters parameters)
			throws InterruptedException {
		return new ChromosomeTrackMatchConsumerIndex(genome);
	}

	@Override
	public boolean isClusterBased() {
		// Always true, in line with the CLUSTER result mode chosen in createMatchConsumerIndex.
		return true;
	}

}
