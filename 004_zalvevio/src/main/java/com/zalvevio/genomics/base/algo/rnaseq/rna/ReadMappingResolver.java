/*
 * Classifies a read or a read pair from its matches against an RnaReference, and picks one match,
 * a route and, where found, a gene index to report. Matches first fall into unmapped or
 * too-many-hits. Otherwise unique gene hits are preferred, then secondary hits, and only when both
 * are empty is the choice handed to random resolution in ResolverUtils. Ties among several genes
 * go to reference.getFirstIndex, and ties among matches on the chosen gene or route are broken
 * with the Random the caller supplies.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder.MatchInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Classification to uniquely map to reads - given they map at least once.
 */
final class ReadMappingResolver implements HitClassifier {

	/**
	 * reversed is passed unchanged to every reference lookup for this read.
	 */
	@Override
	public HitResolver.HitTypeInfo classify(final List<MatchInfo> single, final RnaReference reference, final Random rand, final boolean reversed) {
		if (Null.isEmpty(single))
			return new HitResolver.HitTypeInfo(HitResolver.HitType.UNMAPPED);

		// genesHit is computed once and carried into every result this method builds.
		final int genesHit = reference.countGenesHit(single, reversed);
		if (genesHit > reference.getGeneCount()) { //Hits more genes than the reference has.
			return new HitResolver.HitTypeInfo(HitResolver.HitType.TOO_MANY_HITS);
		}

		final Set<Integer> uniqueHits = reference.getGeneHits(single, reversed);
		if (uniqueHits.isEmpty()) {
			// If not unique mapping for primary genome - lets check when not being exact.
			final Set<Integer> uniqueSecondaryHits = reference.getSecondaryHits(single, reversed);

			if (uniqueSecondaryHits.isEmpty()) {
				// If no unique hits - just pick one of many genes
				return ResolverUtils.resolveRandomly(single, reference, rand);
			} else {
				return resolveSingleWithoutShared(rand, reference, single, reversed, genesHit, uniqueSecondaryHits);
			}
		}

		// Keeps only matches that hit a gene on their own, so the later gene and route lookups
		// never pick a match that reached no gene.
		List<MatchInfo> allHits = new ArrayList<>();
		for (MatchInfo match : single) {
			if (!reference.getGeneHits(CreateList.of(match), reversed).isEmpty()) {
				allHits.add(match);
			}
		}

		Integer index = null;
		boolean unique = true;
		// With one gene, unique stays true. With several, the read still counts as unique when its
		// gene-hitting matches give at most one secondary hit, and the gene kept is the
		// reference's first of the set.
		if (uniqueHits.size() == 1) {
			// Unique hit - use this.
			index = uniqueHits.iterator().next();
		} else { // Multiple unique genes
			unique = reference.getSecondaryHits(allHits, reversed).size() <= 1;
			index = reference.getFirstIndex(uniqueHits);
		}
		assert index != null;

		// One of the gene's matches is drawn at random, and its route decides which matches count
		// as equivalent; unique2 is true only when that route holds just one of the kept matches,
		// so two matches on the same route make it false.
		final MatchInfo chosenMatch = HitResolver.pickRandom(rand, reference.getMatchesOnGene(allHits, index, reversed));
		final Integer bestSingleHit = reference.getRoute(CreateList.of(chosenMatch), reversed);
		final List<MatchInfo> hits = reference.getMatchesOnRoute(allHits, bestSingleHit, reversed);
		final boolean unique2 = hits.size() == 1;
		// The gene-level and route-level flags together select the hit type.
		final HitResolver.HitType type = ResolverUtils.hitTypeFor(unique, unique2);
		return new HitResolver.HitTypeInfo(type, genesHit, chosenMatch, bestSingleHit, index);
	}

	@Override
	public HitResolver.HitTypeInfo classifyPair(List<MatchInfo> mateA,
	final List<MatchInfo> mateB,
	final RnaReference reference,
	final Random rand) {
		// Mates are paired by list position, since the loop below reads mateA.get(i) together with
		// mateB.get(i).
		if (Null.isEmpty(mateA) && Null.isEmpty(mateB)) {
			return new HitResolver.HitTypeInfo(HitResolver.HitType.UNMAPPED);
		}

		// A broken pair or mates with differing hit counts are not accepted.
		if (Null.isEmpty(mateA) || Null.isEmpty(mateB) || mateA.size() != mateB.size())
			throw new IllegalArgumentException("Proper paired-reads should have same number of hits for both reads!");

		final int genesHit = reference.countPairGenesHit(mateA, mateB);
		if (genesHit > reference.getGeneCount()) { // More than genes in
													// reference
			return new HitResolver.HitTypeInfo(HitResolver.HitType.TOO_MANY_HITS);
		}

		// Mate A is always looked up with reversed false and mate B with true, the same pairing
		// used in every pair lookup below.
		final Set<Integer> geneHitScaffoldsA = reference.getGeneHits(mateA, false);
		final Set<Integer> geneHitScaffoldsB = reference.getGeneHits(mateB, true);

		// Genes hit by both mates; an empty result sends the pair to the secondary or random path.
		final Set<Integer> genesHitBoth = HitResolver.intersectPreferringSecond(geneHitScaffoldsA, geneHitScaffoldsB);

		if (genesHitBoth.isEmpty()) {
			// No unique hits
			final Set<Integer> randomHits = reference.getPairSecondaryHits(mateA, mateB);
			if (randomHits.isEmpty()) {
				return ResolverUtils.resolvePairRandomly(mateA, mateB, reference, rand);
			} else {
				return resolvePairedWithoutShared(rand, reference, mateA, mateB, genesHit, randomHits);
			}
		}

		List<MatchInfo> allHitsA = new ArrayList<>();
		List<MatchInfo> allHitsB = new ArrayList<>();
		// Keeps a position only when both of its matches hit a common gene, so allHitsA and
		// allHitsB stay aligned index by index.
		for (int i = 0; i < mateA.size(); i++) {
			final MatchInfo matchA = mateA.get(i);
			final MatchInfo matchB = mateB.get(i);
			final Set<Integer> hitsA = reference.getGeneHits(CreateList.of(matchA), false);
			final Set<Integer> hitsB = reference.getGeneHits(CreateList.of(matchB), true);
			if (!HitResolver.intersectPreferringSecond(hitsA, hitsB).isEmpty()) {
				// Found a pair
				allHitsA.add(matchA);
				allHitsB.add(matchB);
			}
		}

		Integer index = null;
		boolean unique = true;
		if (genesHitBoth.size() == 1) {
			// Unique hit - use this.
			index = genesHitBoth.iterator().next();
		} else { // Multiple unique genes
			unique = reference.getPairSecondaryHits(allHitsA, allHitsB).size() <= 1;
			index = reference.getFirstIndex(genesHitBoth);
		}
		assert index != null;

		// Get random best pair on given gene
		final int pairIndex = ResolverUtils.pickPairIndex(allHitsA, allHitsB,
				rand,
				reference.getMatchesOnGene(allHitsA, index, false),
				reference.getMatchesOnGene(allHitsB, index, true));

		// pairIndex indexes the filtered lists, not mateA and mateB.
		final MatchInfo bestMatchA = allHitsA.get(pairIndex);
		final MatchInfo bestMatchB = allHitsB.get(pairIndex);

		// Route and uniqueness come from mate A alone: reportsSingleOrBothHit is true when only
		// one kept A match lies on that route.
		final Integer bestSingleHit = reference.getRoute(CreateList.of(bestMatchA), false);
		final List<MatchInfo> hits = reference.getMatchesOnRoute(allHitsA, bestSingleHit, false);
		final boolean reportsSingleOrBothHit = hits.size() == 1;
		final HitResolver.HitType type = ResolverUtils.hitTypeFor(unique, reportsSingleOrBothHit);
		return new HitResolver.HitTypeInfo(type, genesHit, bestMatchA, bestMatchB, bestSingleHit, index);
	}

	/**
	 * Used when the mates share no gene but secondary routes exist. The hit type comes from the
	 * route set, the reference picks one route, and a random pair lying on it is chosen; the gene
	 * index is null because no gene was resolved.
	 */
	private HitResolver.HitTypeInfo resolvePairedWithoutShared(final Random rand,
	final RnaReference reference,
	final List<MatchInfo> mateA,
	final List<MatchInfo> mateB,
	final int genesHit,
	final Set<Integer> routesHit) {
		final HitResolver.HitType type = ResolverUtils.hitTypeForRoutes(routesHit);
		final Integer pickedRoute = reference.pickRoute(routesHit);

		final int pickedMatch = ResolverUtils.pickPairIndex(mateA, mateB, rand,
				reference.getMatchesOnRoute(mateA, pickedRoute, false),
				reference.getMatchesOnRoute(mateB, pickedRoute, true));
		final MatchInfo a = mateA.get(pickedMatch);
		final MatchInfo b = mateB.get(pickedMatch);

		return new HitResolver.HitTypeInfo(type, genesHit, a, b, pickedRoute, null);
	}

	/**
	 * Single-read form of the route fallback: a random match on the picked route is reported,
	 * again with a null gene index.
	 */
	private HitResolver.HitTypeInfo resolveSingleWithoutShared(final Random rand,
	final RnaReference reference,
	final List<MatchInfo> single,
	final boolean reversed,
	final int genesHit,
	final Set<Integer> routesHit) {
		final HitResolver.HitType type = ResolverUtils.hitTypeForRoutes(routesHit);
		final Integer pickedRoute = reference.pickRoute(routesHit);
		final List<MatchInfo> matches = reference.getMatchesOnRoute(single, pickedRoute, reversed);
		final MatchInfo bestMatch = HitResolver.pickRandom(rand, matches);
		return new HitResolver.HitTypeInfo(type, genesHit, bestMatch, pickedRoute, null);
	}

}
