/*
 * Adapts match-reading callbacks into consumer calls. The returned handler turns each callback's
 * arguments into a match object of the kind that callback names. It hands that object to the match
 * and read consumer indexes through consume, and then gives the same object to the statistics
 * consumer. The three consumers are captured once and shared by every callback of the handler, so
 * one handler feeds one set of consumers.
 */
package com.zalvevio.genomics.base.algo.readmapping;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;
import com.zalvevio.genomics.base.algo.assembly.cell.CasReaderAlgletImpl;
import com.zalvevio.genomics.base.algo.assembly.cell.ReadMappingStatsConsumer;

public class MatchHandlerImpl {

	/**
	 * Each call builds a new handler that keeps references to the three arguments for its whole
	 * life.
	 */
	public static MatchCasBuilder.MatchHandler getMatchHandler(
			final CasMatchResult.MatchConsumerIndex mci,
			final CasMatchResult.ReadConsumerIndex rci,
			final ReadMappingStatsConsumer statsConsumer) {

		MatchCasBuilder.MatchHandler handler = new MatchCasBuilder.MatchHandler() {

			public void single(MatchCasBuilder.ReadSource readSource,
					CasBuilder.MatchInfo matchInfo, BasicSequence annotatedReadClone) {
				CasReaderAlgletImpl.SingleMatch match = new CasReaderAlgletImpl.SingleMatch(readSource, matchInfo, annotatedReadClone);
				match.consume(mci, rci);
				statsConsumer.put(match);
			}

			public void brokenPair(MatchCasBuilder.ReadSource readSource,
					CasBuilder.MatchInfo matchInfo1, BasicSequence annotatedReadClone1,
					CasBuilder.MatchInfo matchInfo2, BasicSequence annotatedReadClone2) {
				// A broken pair keeps both mates' match info and read clones, in mate order, in
				// one match object, so the consumers and the statistics see it as a single event.
				CasReaderAlgletImpl.BrokenPairedMatch match = new CasReaderAlgletImpl.BrokenPairedMatch(readSource, matchInfo1, annotatedReadClone1, matchInfo2, annotatedReadClone2);
				match.consume(mci, rci);
				statsConsumer.put(match);
			}

			public void pair(MatchCasBuilder.ReadSource readSource,
					CasBuilder.MatchInfo matchInfo1, BasicSequence annotatedReadClone1,
					CasBuilder.MatchInfo matchInfo2, BasicSequence annotatedReadClone2) {
				CasReaderAlgletImpl.PairedMatch match = new CasReaderAlgletImpl.PairedMatch(readSource, matchInfo1, annotatedReadClone1, matchInfo2, annotatedReadClone2);
				match.consume(mci, rci);
				statsConsumer.put(match);
			}

			public void noMatch(MatchCasBuilder.ReadSource readSource, BasicSequence readClone) {
				CasReaderAlgletImpl.NoMatch match = new CasReaderAlgletImpl.NoMatch(readSource, readClone);
				match.consume(mci, rci);
				statsConsumer.put(match);
			}

		};
		return handler;
	}
}
