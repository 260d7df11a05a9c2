/*
 * Builds a match handler that turns each mapping callback into a result object, lets that result
 * consume into both indexes and then records it in the statistics collector. The four callbacks
 * cover a single match, a broken pair, a pair and a read with no match. Each follows the same
 * construct, consume, put order, so the collector only receives results that have already been
 * consumed.
 */
package com.zalvevio.genomics.base.algo.readmapping;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;
import com.zalvevio.genomics.base.algo.assembly.cell.CasReaderImpl;
import com.zalvevio.genomics.base.algo.assembly.cell.ReadMappingStatsCollector;

public class MatchHandlerFactory {

	/**
	 * The returned handler keeps no state of its own beyond the three captured arguments, which
	 * every callback uses.
	 */
	public static MatchCasBuilder.MatchHandler createMatchHandler( final CasMatchResult.MatchConsumerIndex matchConsumerIndex, final CasMatchResult.ReadConsumerIndex readConsumerIndex, final ReadMappingStatsCollector statsConsumer) {
		return new MatchCasBuilder.MatchHandler() {
			public void single( final MatchCasBuilder.ReadSource source, final CasBuilder.MatchInfo match, final BasicSequence seq ) {
				CasReaderImpl.SingleMatchResult result = new CasReaderImpl.SingleMatchResult( source, match, seq );
				result.consume( matchConsumerIndex, readConsumerIndex );
				statsConsumer.put( result );
			}
			// Both mates go into one PairedEndMatchResult here, while pair below uses
			// PairedMatchResult.
			public void brokenPair( final MatchCasBuilder.ReadSource source, final CasBuilder.MatchInfo match1, final BasicSequence seq1, final CasBuilder.MatchInfo match2, final BasicSequence seq2 ) {
				CasReaderImpl.PairedEndMatchResult result = new CasReaderImpl.PairedEndMatchResult( source, match1, seq1, match2, seq2 );
				result.consume( matchConsumerIndex, readConsumerIndex );
				statsConsumer.put( result );
			}
			public void pair( final MatchCasBuilder.ReadSource source, final CasBuilder.MatchInfo match1, final BasicSequence seq1, final CasBuilder.MatchInfo match2, final BasicSequence seq2 ) {
				CasReaderImpl.PairedMatchResult result = new CasReaderImpl.PairedMatchResult( source, match1, seq1, match2, seq2 );
				result.consume( matchConsumerIndex, readConsumerIndex );
				statsConsumer.put( result );
			}
			public void noMatch( final MatchCasBuilder.ReadSource source, final BasicSequence seq ) {
				CasReaderImpl.UnmatchedResult result = new CasReaderImpl.UnmatchedResult( source, seq );
				result.consume( matchConsumerIndex, readConsumerIndex );
				statsConsumer.put( result );
			}
		};
	}

}
