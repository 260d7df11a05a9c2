/*
 * Declares how a mapping run obtains the match and read consumer indexes for a reference genome,
 * and whether they are cluster based; both creation methods may throw InterruptedException.
 */
package com.zalvevio.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;

interface ConsumerIndexFactory {

	public CasMatchResult.MatchConsumerIndex createMatchConsumerIndex( final Genome ref, final AlgoParameters algoParameters )
		throws InterruptedException;

	public CasMatchResult.MatchConsumerIndex createReadConsumerIndex( final Genome ref, final AlgoParameters algoParameters )
		throws InterruptedException;

	public boolean isClusterBased();


}
