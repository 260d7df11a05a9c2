/*
 * Classifies where a single read, one read of a pair, or a proper pair aligned: unmapped, too many
 * hits, intergenic, gene-only, or on a transcript. It then picks one alignment to report with that
 * class. The public methods check for empty input and compare the multi-match count with the
 * builder's limit. They then build a per-call TranscriptAndGeneIndexes cache that asks the
 * builder, on first use, for each alignment's transcript index and gene set. Ties between
 * candidate transcripts or genes go to the builder's lucky choice using the caller's Random, and
 * then a random alignment on the chosen feature is reported.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.genomics.base.algo.rnaseq.rna.RnaSeqMatchInfo;
import com.zalvevio.api.genomics.base.rnaseq.match.MultiAlignMatchResult;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.HitTypeTools.HitTypeDetailed;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.HitTypeTools.HitTypeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * This strategy for finding the hit-type first looks at the transcripts hit by
 * the matches. Only if no match hits a transcript are the genes hit by the
 * matches used.
 */
final class TranscriptThenGeneHitTypeFinderStrategy implements HitTypeFinderStrategy {

	@Override
	public HitTypeInfo findAccurateType(MultiAlignMatchResult match, Random random, RnaSeqExpressionBuilder builder, boolean secondOfPair) {
		// For an unpaired result the single-read list is used whatever secondOfPair says.
		List<? extends RnaSeqMatchInfo> matches = getMatchListFor(match, secondOfPair);
		// An empty alignment list is classed UNMAPPED before any builder lookups are made.
		if (Null.isEmpty(matches)) {
			return new HitTypeInfo(HitTypeDetailed.UNMAPPED);
		}
		// The count comes from the builder and is compared strictly, so with a maximum of 10 a
		// count of 10 is still classified while 11 gives TOO_MANY_HITS.
		int matchCount = builder.getMultiMatchCount(matches, secondOfPair);
		if (matchCount > builder.getMaxHits()) {
			return new HitTypeInfo(HitTypeDetailed.TOO_MANY_HITS);
		}
		// The cache is fresh for each call, and transcript and gene lookups run only when a branch
		// below first needs them.
		TranscriptAndGeneIndexes transcriptAndGeneIndexes = new TranscriptAndGeneIndexes(builder, match);

		if (!transcriptAndGeneIndexes.hasTranscript(secondOfPair)) {
			// Union of the gene sets of every alignment of this read; it is only consulted when no
			// alignment hit a transcript.
			Set<Integer> geneIndexes = transcriptAndGeneIndexes.getUniqueGeneIndexes(secondOfPair);
			if (geneIndexes.isEmpty()) {
				return AccurateHitTypeFinderStrategyTools.hitTypeInfoIntergenic(matches, builder, random);
			}
			return getLuckyGeneHitTypeNoTranscripts(random, builder, transcriptAndGeneIndexes, secondOfPair, matchCount, geneIndexes);
		}
		// The reported alignment is drawn at random from those whose cached transcript index
		// equals the chosen transcript.
		ChosenTranscript chosenTranscript = selectTranscript(random, builder, transcriptAndGeneIndexes, secondOfPair);
		int transcriptIndex = chosenTranscript.transcriptIndex;
		List<RnaSeqMatchInfo> subMatches = transcriptAndGeneIndexes.getMatchInfoForTranscript(transcriptIndex, secondOfPair);
		RnaSeqMatchInfo mi = HitTypeTools.random(random, subMatches);
		return new HitTypeInfo(chosenTranscript.type, matchCount, mi, chosenTranscript.geneIndex, transcriptIndex);
	}

	@Override
	public HitTypeInfo findAccurateTypeProperPaired(MultiAlignMatchResult match, Random random, RnaSeqExpressionBuilder builder) {
		// Element i of the left list and element i of the right list form one paired alignment;
		// all index-based picks below rely on this.
		List<? extends RnaSeqMatchInfo> matchesLeft = match.getMatchInfosFirstOfPair();
		List<? extends RnaSeqMatchInfo> matchesRight = match.getMatchInfosSecondOfPair();

		if (Null.isEmpty(matchesLeft) && Null.isEmpty(matchesRight)) {
			return new HitTypeInfo(HitTypeDetailed.UNMAPPED);
		}
		// Positional pairing needs both lists to exist and have equal length, so anything else is
		// rejected rather than classified.
		if (Null.isEmpty(matchesLeft) || Null.isEmpty(matchesRight) || matchesLeft.size() != matchesRight.size()) {
			throw new IllegalArgumentException("Proper paired-reads should have same number of hits for both reads!");
		}
		int matchCount = builder.getMultiMatchCount(matchesLeft, matchesRight);
		if (matchCount > builder.getMaxHits()) {
			return new HitTypeInfo(HitTypeDetailed.TOO_MANY_HITS);
		}
		TranscriptAndGeneIndexes transcriptAndGeneIndexes = new TranscriptAndGeneIndexes(builder, match);
		// Whether the pair hit a transcript is judged from the first read's alignments only.
		if (!transcriptAndGeneIndexes.hasTranscript(false)) {
			Set<Integer> geneIndexesLeft = transcriptAndGeneIndexes.getUniqueGeneIndexes(false);
			Set<Integer> geneIndexesRight = transcriptAndGeneIndexes.getUniqueGeneIndexes(true);
			// The two reads' gene sets are combined by HitTypeTools.intersectionNonEmpty, and an
			// empty result sends the pair to the intergenic path.
			Set<Integer> geneIndexes = HitTypeTools.intersectionNonEmpty(geneIndexesLeft, geneIndexesRight);
			if (geneIndexes.isEmpty()) {
				return AccurateHitTypeFinderStrategyTools.hitTypeInfoIntergenic(matchesLeft, matchesRight, builder, random);
			}
			return getLuckyGeneHitTypeNoTranscripts(random, builder, match, transcriptAndGeneIndexes, matchCount, geneIndexes);
		}

		// The transcript is chosen from the first read's transcript indexes alone.
		ChosenTranscript chosenTranscript = selectTranscript(random, builder, transcriptAndGeneIndexes, false);
		int transcriptIndex = chosenTranscript.transcriptIndex;
		List<Integer> indexesOfSubMatches = transcriptAndGeneIndexes.getIndexesOfMatchesForTranscript(transcriptIndex, false);
		Integer chosenIndex;
		// A random pick is only made when several first-read alignments hit the chosen transcript,
		// and a single one is used directly.
		if (indexesOfSubMatches.size() > 1) {
			chosenIndex = HitTypeTools.random(random, indexesOfSubMatches);
		} else {
			chosenIndex = indexesOfSubMatches.get(0);
		}
		// The same position is read from both lists, which the equal-size check above keeps in
		// range.
		RnaSeqMatchInfo matchLeft = matchesLeft.get(chosenIndex);
		RnaSeqMatchInfo matchRight = matchesRight.get(chosenIndex);
		return new HitTypeInfo(chosenTranscript.type, matchCount, matchLeft, matchRight, chosenTranscript.geneIndex, transcriptIndex);
	}

	/**
	 * Select a transcript among the transcripts hit by the matches of a read.
	 * In case multiple transcripts are hit, choose a lucky one.
	 *
	 * @param secondOfPair true for the second read of a pair, false for a
	 * single read or the first read of a pair.
	 */
	private static ChosenTranscript selectTranscript(Random random, RnaSeqExpressionBuilder builder, TranscriptAndGeneIndexes transcriptAndGeneIndexes, boolean secondOfPair) {
		// uniqueGene starts true and is only cleared when the hit transcripts span at least two
		// genes.
		Integer transcriptIndex = null;
		boolean uniqueGene = true;
		Set<Integer> transcriptIndexes = transcriptAndGeneIndexes.getUniqueTranscriptIndexes(secondOfPair);
		// With several transcripts, the loop stops at the second distinct gene: transcripts {4, 9}
		// on genes 2 and 5 clear uniqueGene, while {4, 7} both on gene 2 keep it true.
		if (transcriptIndexes.size() != 1) {
			Set<Integer> geneIndexesFromTranscripts = new HashSet<>();
			for (int aTranscriptIndex : transcriptIndexes) {
                int geneIndex = builder.getGeneIndexForTrancriptIndex(aTranscriptIndex);
				geneIndexesFromTranscripts.add(geneIndex);
				if (geneIndexesFromTranscripts.size() > 1) {
					uniqueGene = false;
					break;
				}
			}
			// The builder picks among all hit transcripts using the caller's Random, whatever
			// genes they belong to.
			transcriptIndex = builder.getLuckyTranscript(transcriptIndexes, random);
		} else {
			// A single hit transcript is taken without consulting the builder's lucky choice.
			transcriptIndex = transcriptIndexes.iterator().next();
		}
		assert transcriptIndex != null;
        Integer geneIndex = builder.getGeneIndexForTrancriptIndex(transcriptIndex);
		// The type comes from two flags: whether the transcripts span one gene, and whether the
		// chosen transcript's gene has only one hit transcript.
		boolean uniqueTranscript = isUniqueTranscriptForGene(builder, transcriptIndexes, geneIndex);
		HitTypeDetailed type = AccurateHitTypeFinderStrategyTools.getType(uniqueGene, uniqueTranscript);
		return new ChosenTranscript(geneIndex, transcriptIndex, type);
	}
	
	/**
	 * Carries the chosen gene, transcript and detailed type from selectTranscript back to both
	 * public methods.
	 */
	private record ChosenTranscript(
		int geneIndex, 
		int transcriptIndex,
		HitTypeDetailed type) {}

	/**
	 * Gene-only path for a proper pair: pick a lucky gene, collect each read's alignments touching
	 * it, and let the tools return a position valid in both original lists. That keeps the
	 * reported left and right alignments paired, and the transcript index is null.
	 */
	private static HitTypeInfo getLuckyGeneHitTypeNoTranscripts(Random random, RnaSeqExpressionBuilder builder, MultiAlignMatchResult matches, TranscriptAndGeneIndexes transcriptAndGeneIndexes, int matchCount, Set<Integer> geneIndexes) {
		HitTypeDetailed type = AccurateHitTypeFinderStrategyTools.getHitTypeBasedOnGeneIndexes(geneIndexes);
        int geneIndex = builder.getLuckyGene(geneIndexes, random);
		List<? extends RnaSeqMatchInfo> matchesLeft = matches.getMatchInfosFirstOfPair();
		List<? extends RnaSeqMatchInfo> matchesRight = matches.getMatchInfosSecondOfPair();
		List<RnaSeqMatchInfo> subMatchesLeft = transcriptAndGeneIndexes.getMatchInfoForGene(geneIndex, false);
		List<RnaSeqMatchInfo> subMatchesRight = transcriptAndGeneIndexes.getMatchInfoForGene(geneIndex, true);
		int i = AccurateHitTypeFinderStrategyTools.indexFromOriginalLists(matchesLeft, matchesRight, random, subMatchesLeft, subMatchesRight);
		return new HitTypeInfo(type, matchCount, matchesLeft.get(i), matchesRight.get(i), geneIndex, null);
	}

	/**
	 * Gene-only path for one read: lucky gene, then a random alignment whose gene set contains it,
	 * and no transcript index.
	 */
	private static HitTypeInfo getLuckyGeneHitTypeNoTranscripts(Random random, RnaSeqExpressionBuilder builder, TranscriptAndGeneIndexes transcriptAndGeneIndexes, boolean secondOfPair, int matchCount, Set<Integer> geneIndexes) {
		HitTypeDetailed type = AccurateHitTypeFinderStrategyTools.getHitTypeBasedOnGeneIndexes(geneIndexes);
        int geneIndex = builder.getLuckyGene(geneIndexes, random);
		List<RnaSeqMatchInfo> subMatches = transcriptAndGeneIndexes.getMatchInfoForGene(geneIndex, secondOfPair);
		RnaSeqMatchInfo mi = HitTypeTools.random(random, subMatches);
		return new HitTypeInfo(type, matchCount, mi, geneIndex, null);
	}

	private static List<? extends RnaSeqMatchInfo> getMatchListFor(MultiAlignMatchResult matchResult, boolean secondOfPair) {
		if (matchResult.isPaired()) {
			return secondOfPair ? matchResult.getMatchInfosSecondOfPair() : matchResult.getMatchInfosFirstOfPair();
		}
		return matchResult.getMatchInfosSingleRead();
	}

	/**
	 * Does at most one of the transcripts in the set belong to the given gene?
	 */
	private static boolean isUniqueTranscriptForGene(RnaSeqExpressionBuilder builder, Set<Integer> transcriptIndexes, Integer geneIndex) {
		int countForGene = 0;
		for (int aTranscriptIndex : transcriptIndexes) {
			int aGeneIndex = builder.getGeneIndexForTrancriptIndex(aTranscriptIndex);
			// geneIndex is an Integer and aGeneIndex an int, so the comparison unboxes and
			// compares values rather than references.
			if (aGeneIndex == geneIndex) {
				countForGene++;
				if (countForGene > 1) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * A utility class to collect the calculation of transcriptIndex and
	 * GeneIndex of possible submatches. The indexes of each read are computed
	 * once, when first needed, and kept for later calls.
	 */
	private static class TranscriptAndGeneIndexes {

		/**
		 * Stored where the builder reports no transcript for an alignment, and filtered out before
		 * transcripts are counted or collected.
		 */
		private static final int MISSING = -1;
		private final RnaSeqExpressionBuilder builder;
		/**
		 * For unpaired results read1Matches holds the single-read list.
		 */
		private final List<? extends RnaSeqMatchInfo> read1Matches;
		private final List<? extends RnaSeqMatchInfo> read2Matches;
		/**
		 * Parallel to the matching read list, so entry i describes alignment i; null until first
		 * requested.
		 */
		private int[] transcriptIndexes1;
		private int[] transcriptIndexes2;
		/**
		 * One gene set per alignment, in list order, and an alignment may belong to several genes.
		 */
		private List<Set<Integer>> geneIndexes1;
		private List<Set<Integer>> geneIndexes2;

		public TranscriptAndGeneIndexes(RnaSeqExpressionBuilder builder, MultiAlignMatchResult matchResult) {
			this.builder = builder;
			boolean isPaired = matchResult.isPaired();
			read1Matches = isPaired ? matchResult.getMatchInfosFirstOfPair() : matchResult.getMatchInfosSingleRead();
			// An unpaired result gets an empty second list, so second-of-pair queries yield empty
			// arrays and sets.
			read2Matches = isPaired ? matchResult.getMatchInfosSecondOfPair() : Collections.emptyList();
		}

		boolean hasTranscript(boolean secondOfPair) {
			int[] transcriptIndexes = getTranscriptIndexesFor(secondOfPair);
			// True when at least one alignment of the read has a transcript.
			return Arrays.stream(transcriptIndexes)
					.anyMatch(x -> x != MISSING);
		}

		Set<Integer> getUniqueTranscriptIndexes(boolean secondOfPair) {
			int[] transcriptIndexes = getTranscriptIndexesFor(secondOfPair);
			// Duplicates collapse, so three alignments on transcript 4 give the set {4}.
			return Arrays.stream(transcriptIndexes)
					.filter(x -> x != MISSING)
					.boxed()
					.collect(Collectors.toSet());
		}

		Set<Integer> getUniqueGeneIndexes(boolean secondOfPair) {
			Set<Integer> allUniqueGeneIndexes = new HashSet<>();
			List<Set<Integer>> possibleGeneIndexes = getGeneIndexesFor(secondOfPair);
			for (Set<Integer> matchGeneIndexes : possibleGeneIndexes) {
				allUniqueGeneIndexes.addAll(matchGeneIndexes);
			}
			return allUniqueGeneIndexes;
		}

		List<RnaSeqMatchInfo> getMatchInfoForTranscript(int transcriptIndex, boolean secondOfPair) {
			// Returns the alignments whose cached transcript index equals the given one, in their
			// original order.
			return getMatchInfoForTranscript(x -> x.equals(transcriptIndex), secondOfPair);
		}

		List<Integer> getIndexesOfMatchesForTranscript(int transcriptIndex, boolean secondOfPair) {
			return getIndexesOfMatchesForTranscript(x -> x.equals(transcriptIndex), secondOfPair);
		}

		private List<RnaSeqMatchInfo> getMatchInfoForTranscript(Predicate<Integer> isInteresting, boolean secondOfPair) {
			List<RnaSeqMatchInfo> transcriptMatches = new ArrayList<>();
			List<? extends RnaSeqMatchInfo> matches = getMatchListFor(secondOfPair);
			// Positions found in the cached index array are mapped back to alignments of the same
			// read's list.
			for (int i : getIndexesOfMatchesForTranscript(isInteresting, secondOfPair)) {
				transcriptMatches.add(matches.get(i));
			}
			return transcriptMatches;
		}

		private List<Integer> getIndexesOfMatchesForTranscript(Predicate<Integer> isInteresting, boolean secondOfPair) {
			List<Integer> transcriptMatches = new ArrayList<>();
			int[] transcriptIndexes = getTranscriptIndexesFor(secondOfPair);
			// Returns positions rather than alignments so the paired caller can use the same
			// position in both reads' lists.
			for (int i = 0; i < transcriptIndexes.length; i++) {
				int possibleIndex = transcriptIndexes[i];
				if (isInteresting.test(possibleIndex)) {
					transcriptMatches.add(i);
				}
			}
			return transcriptMatches;
		}

		List<RnaSeqMatchInfo> getMatchInfoForGene(int geneIndex, boolean secondOfPair) {
			List<RnaSeqMatchInfo> geneMatches = new ArrayList<>();
			List<? extends RnaSeqMatchInfo> matches = getMatchListFor(secondOfPair);
			List<Set<Integer>> possibleGeneIndexes = getGeneIndexesFor(secondOfPair);
			for (int i = 0; i < possibleGeneIndexes.size(); i++) {
				Set<Integer> matchGeneIndexes = possibleGeneIndexes.get(i);
				// An alignment whose gene set holds several genes is returned for each of them.
				if (matchGeneIndexes.contains(geneIndex)) {
					geneMatches.add(matches.get(i));
				}
			}
			return geneMatches;
		}

		private int[] getTranscriptIndexesFor(boolean secondOfPair) {
			// Fills the cache on first use, so repeated queries reuse the builder's earlier
			// answers.
			setTranscripts(secondOfPair);
			return secondOfPair ? transcriptIndexes2 : transcriptIndexes1;
		}

		private List<Set<Integer>> getGeneIndexesFor(boolean secondOfPair) {
			setGenes(secondOfPair);
			return secondOfPair ? geneIndexes2 : geneIndexes1;
		}

		private List<? extends RnaSeqMatchInfo> getMatchListFor(boolean secondOfPair) {
			return secondOfPair ? read2Matches : read1Matches;
		}

		private void setTranscripts(boolean secondOfPair) {
			// Each read is filled separately, so a query for one read never triggers lookups for
			// the other.
			if (secondOfPair && transcriptIndexes2 == null) {
				transcriptIndexes2 = setTranscriptMatches(read2Matches, true);
			}
			if (!secondOfPair && transcriptIndexes1 == null) {
				transcriptIndexes1 = setTranscriptMatches(read1Matches, false);
			}
		}

		private int[] setTranscriptMatches(List<? extends RnaSeqMatchInfo> matches, boolean secondOfPair) {
			int[] transcriptIndexes = new int[matches.size()];
			for (int matchNr = 0; matchNr < matches.size(); matchNr++) {
				RnaSeqMatchInfo match = matches.get(matchNr);
				// secondOfPair is passed through so the builder knows which read of the pair the
				// alignment belongs to.
				Optional<Integer> transcriptIndex = builder.transcriptIndex(match, secondOfPair);
				// An empty Optional becomes MISSING, keeping the array the same length as the
				// alignment list.
				transcriptIndexes[matchNr] = transcriptIndex.orElse(MISSING);
			}
			return transcriptIndexes;
		}

		private void setGenes(boolean secondOfPair) {
			if (secondOfPair && geneIndexes2 == null) {
				geneIndexes2 = setGeneMatches(read2Matches, true);
			}
			if (!secondOfPair && geneIndexes1 == null) {
				geneIndexes1 = setGeneMatches(read1Matches, false);
			}
		}

		private List<Set<Integer>> setGeneMatches(List<? extends RnaSeqMatchInfo> matches, boolean secondOfPair) {
			List<Set<Integer>> geneIndexes = new ArrayList<>(matches.size());
			for (RnaSeqMatchInfo match : matches) {
				// The builder's gene set for each alignment is stored as returned, in alignment
				// order.
				geneIndexes.add(builder.geneIndex(match, secondOfPair));
			}
			return geneIndexes;
		}
	}
}
