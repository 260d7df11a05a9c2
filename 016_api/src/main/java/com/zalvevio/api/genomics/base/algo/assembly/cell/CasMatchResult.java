/*
 * A read-mapping result that CasReaderAlglet emits. It exposes its read source, plus match info
 * and read copies by child index. consume hands its matches and reads to the sinks that the two
 * nested lookup interfaces supply.
 */
package com.zalvevio.api.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.math.misc.PairTarget;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;

public interface CasMatchResult {

	/**
	 * Looks up, by reference index, the match sink along with the reference name and length.
	 * TrackMatchConsumerIndex extends it.
	 */
	public interface MatchConsumerIndex extends Cleanupable {

		MatchConsumer getMatchConsumer(int referenceIndex, MatchCasBuilder.ReadSource readSource);
		
		String getReferenceName(int referenceIndex);
		
		int getReferenceLength(int referenceIndex);
	}
	
	public interface ReadConsumerIndex extends Cleanupable {

		Target<BasicSequence> getSingleReadConsumer(MatchCasBuilder.ReadSource readSource);
		
		PairTarget<BasicSequence, BasicSequence> getPairedReadConsumer(MatchCasBuilder.ReadSource readSource);
	}
	
	MatchCasBuilder.ReadSource getReadSource();
	
	int getChildCount();
	
	CasBuilder.MatchInfo getMatchInfo(int index);
	
	BasicSequence getReadClone(int index);
	
	void consume(MatchConsumerIndex matchConsumerIndex, ReadConsumerIndex readConsumerIndex);
}
