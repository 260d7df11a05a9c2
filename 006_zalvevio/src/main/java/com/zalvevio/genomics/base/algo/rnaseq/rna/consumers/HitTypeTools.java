package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.genomics.base.algo.rnaseq.rna.RnaSeqMatchInfo;
import com.zalvevio.api.genomics.base.rnaseq.match.MultiAlignMatchResult;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Delegates classification to the strategy and supplies static set and list helpers.
 */
public final class HitTypeTools {
	private final HitTypeFinderStrategy hitTypeFinderStrategy;


	public HitTypeTools(HitTypeFinderStrategy strategy) {
		this.hitTypeFinderStrategy = strategy;
	}

	/** Extra data for hit type; geneIndex of unique genes, transcriptIndex of unique exon transcripts, matchCount number of matches we expect original match to have. */
	public static class HitTypeInfo {
		public final HitTypeDetailed hitType;
		public final Integer geneIndex;
		public final Integer transcriptIndex;
		public final int matchCount;
		public final RnaSeqMatchInfo match;
		public final RnaSeqMatchInfo matchPair;

		/**
		 * Every constructor checks matchCount against the hit type's minimum. With a count of 0,
		 * only UNMAPPED and TOO_MANY_HITS pass; any other type throws IllegalStateException.
		 */
		HitTypeInfo(HitTypeDetailed hitType) {
			this.hitType = hitType;
			this.geneIndex = null;
			this.transcriptIndex = null;
			this.matchCount = 0;
			this.match = null;
			this.matchPair = null;
			checkMultiMatchCount();
		}

		HitTypeInfo(HitTypeDetailed hitType, int matchCount, RnaSeqMatchInfo match) {
			this.hitType = hitType;
			this.geneIndex = null;
			this.transcriptIndex = null;
			this.matchCount = matchCount;
			this.match = match;
			this.matchPair = null;
			checkMultiMatchCount();
		}

		HitTypeInfo(HitTypeDetailed hitType, int matchCount, RnaSeqMatchInfo match, RnaSeqMatchInfo matchPaired) {
			this.hitType = hitType;
			this.geneIndex = null;
			this.transcriptIndex = null;
			this.matchCount = matchCount;
			this.match = match;
			this.matchPair = matchPaired;
			checkMultiMatchCount();
		}

		HitTypeInfo(HitTypeDetailed hitType, int matchCount, RnaSeqMatchInfo match, Integer geneIndex, Integer transcriptIndex) {
			this.hitType = hitType;
			this.geneIndex = geneIndex;
			this.transcriptIndex = transcriptIndex;
			this.matchCount = matchCount;
			this.match = match;
			this.matchPair = null;
			checkMultiMatchCount();
		}

		HitTypeInfo(HitTypeDetailed hitType, int matchCount, RnaSeqMatchInfo match, RnaSeqMatchInfo matchPair, Integer geneIndex, Integer transcriptIndex) {
			this.hitType = hitType;
			this.geneIndex = geneIndex;
			this.transcriptIndex = transcriptIndex;
			this.matchCount = matchCount;
			this.match = match;
			this.matchPair = matchPair;
			checkMultiMatchCount();
		}

		private void checkMultiMatchCount() {
			hitType.assertMultimatchCount(matchCount);
		}

		@Override
		public String toString() {
			return "HitTypeInfo [hitType=" + hitType + ", geneIndex=" + geneIndex + ", transcriptIndex=" + transcriptIndex + ", matchCount=" + matchCount + ", match=" + match + ", matchPair=" + matchPair + "]";
		}

		/**
		 * Collapses detailed types into coarse ones. spliced matters only for the exonic types.
		 */
		public HitType getHitType(boolean spliced) {
			switch (hitType) {
			case TOO_MANY_HITS:
			case UNMAPPED:
				return HitType.UNMAPPED;
			case SHARED_INTERGENIC:
			case UNIQUE_INTERGENIC:
				return HitType.INTERGENIC;
			case SHARED_GENE:
			case UNIQUE_GENE:
				return HitType.INTRON;
			case SHARED_GENE_SHARED_TRANSCRIPT:
			case SHARED_GENE_UNIQUE_TRANSCRIPT:
			case UNIQUE_GENE_SHARED_TRANSCRIPT:
			case UNIQUE_GENE_UNIQUE_TRANSCRIPT:
				return spliced ? HitType.EXON_EXON : HitType.EXON;

			default:
				throw new AssertionError("unkown hittype" + toString());
			}
		}

		/**
		 * Exactly one match; a count of 0 is not unique.
		 */
		public boolean isUnique() {
			return matchCount == 1;
		}
	}

	/**
	 * If either set is empty, that same set is returned rather than a copy, so the result may be
	 * one of the inputs.
	 */
	public static Set<Integer> intersection(Set<Integer> s1, Set<Integer> s2) {
		if (s1.isEmpty()) {
			return s1;
		}
		if (s2.isEmpty()) {
			return s2;
		}
		Set<Integer> result = new HashSet<>(s1);
		result.retainAll(s2);
		return result;
	}

	/**
	 * An empty set acts as no restriction, and the other set is returned as is. Example: {} and
	 * {3, 5} give {3, 5}; {1, 3} and {3, 5} give {3}.
	 */
	static Set<Integer> intersectionNonEmpty(Set<Integer> s1, Set<Integer> s2) {
		if (s1.isEmpty()) {
			return s2;
		}
		if (s2.isEmpty()) {
			return s1;
		}
		Set<Integer> result = new HashSet<>();
		result.addAll(s1);
		result.retainAll(s2);
		return result;
	}

	public HitTypeInfo findAccurateType(MultiAlignMatchResult match, Random random, RnaSeqExpressionBuilder builder, boolean secondOfPair) {
		return hitTypeFinderStrategy.findAccurateType(match, random, builder, secondOfPair);
	}

	public HitTypeInfo findAccurateTypeProperPaired(MultiAlignMatchResult match, Random random, RnaSeqExpressionBuilder builder) {
		return hitTypeFinderStrategy.findAccurateTypeProperPaired(match, random, builder);
	}

	/**
	 * The list must not be empty, because nextInt(0) throws.
	 */
	static <E> E random(Random r, List<E> list) {
		return list.get(r.nextInt(list.size()));
	}

	/** Index in f1 of a randomly chosen element of s1, or -1 if s1 is empty. */
	static int indexFromOriginalList(List<? extends RnaSeqMatchInfo> s1, List<? extends RnaSeqMatchInfo> f1, Random r) {
		if (s1.isEmpty()) {
			return -1;
		}
		final RnaSeqMatchInfo item;
		// With a single element, no random number is drawn, so the Random sequence is not
		// advanced.
		if (s1.size() > 1) {
			item = random(r, s1); // TODO: select lucky match.
		} else {
			item = s1.get(0);
		}
		// Returns -1 if the chosen item is not in f1.
		return f1.indexOf(item);
	}

	/** Holds information about junction of read */
	public enum HitTypeDetailed {
		/** No gene was found. */
		UNMAPPED(0),
		/** Multiple match limit was passed */
		TOO_MANY_HITS(0),
		/**
		 * We are certain that the original target was intergenic.
		 */
		UNIQUE_INTERGENIC(1),
		/**
		 * Original could be one of the other gene or intergenic.
		 */
		SHARED_INTERGENIC(1),
		/** All matches belong to the same unique gene */
		UNIQUE_GENE(1),
		/** Matches belong to multiple genes, original target is certainly one of the found genes */
		SHARED_GENE(1),

		/**
		 * All possible genes have same unique transcript.
		 */
		SHARED_GENE_UNIQUE_TRANSCRIPT(1),

		/**
		 * All possible genes have shared transcript.
		 */
		SHARED_GENE_SHARED_TRANSCRIPT(1),

		/**
		 * One gene with all matches targeting the same transcript
		 */
		UNIQUE_GENE_UNIQUE_TRANSCRIPT(1),

		/**
		 * One gene with all matches targeting shared transcript
		 */
		UNIQUE_GENE_SHARED_TRANSCRIPT(1),
		;
		/**
		 * The minimum is 0 for UNMAPPED and TOO_MANY_HITS and 1 for every other type.
		 */
		private final int minExpectedMatchCount;

		HitTypeDetailed(int minExpectedMatchCount) {
			this.minExpectedMatchCount = minExpectedMatchCount;
		}

		public void assertMultimatchCount(int i) {
			if (i >= minExpectedMatchCount) {
				return;
			}
			throw new IllegalStateException("Multimatch count is wrong! " + i + " < minimum expected count (" + minExpectedMatchCount + ")");
		}
	}

	/** Returns the matches that are intergenic */
	static List<RnaSeqMatchInfo> getIntergenic(List<? extends RnaSeqMatchInfo> list, RnaSeqExpressionBuilder builder) {
		List<RnaSeqMatchInfo> result = null;
		for (RnaSeqMatchInfo mi : list) {
			if (builder.isIntergenic(mi)) {
				if (result == null) {
					result = CreateList.of();
				}
				result.add(mi);
			}
		}
		return result != null ? result : Collections.emptyList();
	}

	/** Same as {@link #getIntergenic(List, RnaSeqExpressionBuilder)}, except two lists */
	static List<Integer> getIntergenic(List<? extends RnaSeqMatchInfo> matchesLeft, List<? extends RnaSeqMatchInfo> matchesRight, RnaSeqExpressionBuilder builder) {
		List<Integer> result = null;
		for (int i = 0; i < matchesLeft.size(); i++) {
			if (builder.isIntergenic(matchesLeft.get(i)) && builder.isIntergenic(matchesRight.get(i))) {
				if (result == null) {
					result = CreateList.of();
				}
				result.add(i);
			}
		}
		return result != null ? result : Collections.emptyList();
	}
	
	public enum HitType {
		UNMAPPED,
		
		/** Outside genes */
		INTERGENIC,

		/** Not spliced is exon */
		EXON,
		EXON_EXON,

		/** inside a gene and not exon, not in a transcript */
		INTRON;
	}
}
