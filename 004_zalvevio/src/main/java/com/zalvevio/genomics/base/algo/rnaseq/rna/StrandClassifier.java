/*
 * Declares what a strand-aware classifier offers for lists of match records: filtering by strand,
 * locating start and strand positions, counting and comparing read sets, and building a fusion
 * feature result. The two default methods are built on findOppositePositions. splitPositions
 * applies it to the first list with the flag false and to the second list with the flag true.
 * combinePositions then passes both sets to HitResolver.intersectPreferringSecond.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;

import java.util.List;
import java.util.Set;

/* package */ interface StrandClassifier {

	boolean isMatch(CasBuilder.MatchInfo match);

	List<CasBuilder.MatchInfo> filterByStrand(final List<CasBuilder.MatchInfo> matches, int geneID, boolean forward);

	List<CasBuilder.MatchInfo> filterByOtherStrand(
			final List<CasBuilder.MatchInfo> matches,
			int oppositeGeneID,
			boolean forward);

	Integer findStartPosition(final List<CasBuilder.MatchInfo> matches, boolean forward);

	Set<Integer> findStrandPositions(final List<CasBuilder.MatchInfo> matches, boolean forward);

	Set<Integer> findOppositePositions(final List<CasBuilder.MatchInfo> matches, boolean forward);

	FusionFeatureBuilder createResult(
			int geneId1,
			int geneId2,
			int startPosition1,
			int startPosition2,
			int endPosition1,
			int endPosition2);

	/**
	 * Opposite positions of the first list (flag false) and of the second list (flag true).
	 */
	default Pair<Set<Integer>, Set<Integer>> splitPositions(
			List<CasBuilder.MatchInfo> matches1,
			List<CasBuilder.MatchInfo> matches2) {
		// The flag values are fixed here, so callers cannot pick the orientation for either list.
		return Pair.of(findOppositePositions(matches1,false), findOppositePositions(matches2,true));
	}

	default Set<Integer> combinePositions(
			final List<CasBuilder.MatchInfo> matches1,
			final List<CasBuilder.MatchInfo> matches2) {
		final Pair<Set<Integer>, Set<Integer>> twoSets = splitPositions(matches1, matches2);
		// The set from the second list is passed as the second argument, so swapping the inputs
		// changes which list the helper treats as second.
		return HitResolver.intersectPreferringSecond(twoSets.left(), twoSets.right());
	}

	int countReads(final List<CasBuilder.MatchInfo> matches, boolean forward);

	int compareReadSets(final List<CasBuilder.MatchInfo> matches1, final List<CasBuilder.MatchInfo> matches2);
}
