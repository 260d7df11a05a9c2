package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder.MatchInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Helper class for the {@link HitClassifier}, this class categorizes a single match or list of matches
 * into the enumeration specified in {@link HitType}.
 *
 *
 */
final class HitResolver {
	
	/**
	 * The {@link HitResolver} categorizes matches into {@link HitTypeInfo} objects based on which subtype
	 * of <code>HitType</code> the match / matches can be fitted into. 
	 * 
	 *
	 */
	public static class HitTypeInfo {
		
		public final HitType hitType;
		public final Integer geneIndex;
		public final Integer transcriptIndex;
		public final int matchCount;
		public final MatchInfo match;
		public final MatchInfo matchPair; // only for paired
		
		/**
		 * Every constructor ends in validate(). UNMAPPED and TOO_MANY_HITS accept a matchCount of
		 * 0, while every other type needs at least 1 or an IllegalStateException is thrown. Fields
		 * not passed stay null.
		 */
		HitTypeInfo(HitType hitType) {
			this.hitType = hitType;
			this.geneIndex = null;
			this.transcriptIndex = null;
			this.matchCount = 0;
			this.match = null;
			this.matchPair = null;
			validate();
		}
		HitTypeInfo(HitType hitType, int matchCount, MatchInfo match) {
			this.hitType = hitType;
			this.geneIndex = null;
			this.transcriptIndex = null;
			this.matchCount = matchCount;
			this.match = match;
			this.matchPair= null;
			validate();
		}
		HitTypeInfo(HitType hitType, int matchCount, MatchInfo match, MatchInfo matchPair) {
			this.hitType = hitType;
			this.geneIndex = null;
			this.transcriptIndex = null;
			this.matchCount = matchCount;
			this.match = match;
			this.matchPair= matchPair;
			validate();
		}
		HitTypeInfo(HitType hitType, int matchCount, MatchInfo match, Integer geneIndex, Integer transcriptIndex) {
			this.hitType = hitType;
			this.geneIndex = geneIndex;
			this.transcriptIndex = transcriptIndex;
			this.matchCount = matchCount;
			this.match = match;
			this.matchPair= null;
			validate();
		}
		HitTypeInfo(HitType hitType, int matchCount, MatchInfo match, MatchInfo matchPair, Integer geneIndex, Integer transcriptIndex) {
			this.hitType = hitType;
			this.geneIndex = geneIndex;
			this.transcriptIndex = transcriptIndex;
			this.matchCount = matchCount;
			this.match = match;
			this.matchPair= matchPair;
			validate();
		}
		
		private void validate() {
			hitType.checkCount(matchCount);
		}
		
		@Override
		public String toString() {
			return "HitTypeInfo [hitType=" + hitType + ", geneIndex="+ geneIndex + ", transcriptIndex=" + transcriptIndex + ", matchCount=" + matchCount
					+ ", match=" + match + ", matchPair=" + matchPair + "]";
		}
		
		/**
		 * Gene-level hits without a transcript count as intron, and transcript-level hits count as
		 * exon, or exon-exon when paired. A HitType without a case here ends in an AssertionError.
		 */
		public HitLocation toLocation(boolean isPaired) {
						
			switch(this.hitType) {
			case TOO_MANY_HITS:
			case UNMAPPED:
				return HitLocation.UNMAPPED;
			case SHARED_INTERGENIC:
			case UNIQUE_INTERGENIC:
				return HitLocation.INTERGENIC;
			case SHARED_GENE:
			case UNIQUE_GENE:
				return HitLocation.INTRON;
			case SHARED_GENE_SHARED_TRANSCRIPT:
			case SHARED_GENE_UNIQUE_TRANSCRIPT:
			case UNIQUE_GENE_SHARED_TRANSCRIPT:
			case UNIQUE_GENE_UNIQUE_TRANSCRIPT:
				return isPaired ? HitLocation.EXON_EXON : HitLocation.EXON;
			default:
				throw new AssertionError("unkown hittype"+this.toString());
			}
		}
		
		/**
		 * True only for exactly one match; a count of 0 and counts above 1 are both not unique.
		 */
		public boolean isUnique() {
			return this.matchCount==1;
		}
		

	}


	/**
	 * If either side is empty, that same argument is returned rather than a new set, so the result
	 * may alias an input.
	 */
	static Set<Integer> intersect(Set<Integer> a, Set<Integer> b) {
		if(a.isEmpty()) return a;
		if(b.isEmpty()) return b;
		Set<Integer> intersect = new HashSet<Integer>();
		intersect.addAll(a);
		intersect.retainAll(b);
		return intersect;
	}
	
	/**
	 * Here an empty side is treated as no constraint, and the other argument is returned as is. So
	 * {} and {2,3} give {2,3}, while {1} and {2} give {}.
	 */
	static Set<Integer> intersectPreferringSecond(Set<Integer> a, Set<Integer> b) {
		if(a.isEmpty()) return b;
		if(b.isEmpty()) return a;
		Set<Integer> intersect = new HashSet<Integer>();
		intersect.addAll(a);
		intersect.retainAll(b);
		return intersect;
	}

	private final HitClassifier classifier;

	public HitResolver(HitClassifier resolver) {
		this.classifier = resolver;
	}
	
	/**
	 * Classifies the provided list of matches into the possible categories specified in {@link HitType}.
	 * 
	 * @param matches the matches mapping to the reference
	 * @param context holding the reference and annotations
	 * @param random any random instance
	 * @param isPaired whether the matches are derived from a paired or unpaired dataset
	 * @return a HitTypeInfo with detailed information about how the list of matches are categorized
	 */
	public HitTypeInfo classify(List<MatchInfo> matches, RnaReference context, Random random, final boolean isPaired) {
		return classifier.classify(matches, context, random, isPaired);
	}
	
	/**
	 * Classifies the provided list of matches into the possible categories specified in {@link HitType},
	 * but taking the mate information into account.
	 * 
	 * @param matches the matches mapping to the reference of the first mate
	 * @param otherMatches the matches mapping to the reference of the second mate
	 * @param context holding the reference and annotations
	 * @param random any random instance
	 * @return a HitTypeInfo with detailed information about how the list of matches are categorized
	 */
	public HitTypeInfo classifyPair(List<MatchInfo> matches, List<MatchInfo> otherMatches, RnaReference context, Random random) {
		return classifier.classifyPair(matches, otherMatches, context, random);
	}

	/**
	 * Random.nextInt throws IllegalArgumentException when the list is empty.
	 */
	static MatchInfo pickRandom(Random random, List<MatchInfo> matches) {
		return matches.get(random.nextInt(matches.size()));
	}
	
	/**
	 * Returns the index, for matches with identical indices , of the second element but having picked a random value otherwise
	 * @param matches the first list
	 * @param otherMatches the second list
	 * @param random any random source
	 * @return the index of the second list or -1 if not found
	 */
	static int pickRandomIndex(List<MatchInfo> matches, List<MatchInfo> otherMatches, Random random) {
		// With a single match no random number is drawn, so the random sequence advances only when
		// there is a real choice.
		if(matches.isEmpty()) return -1;
		final MatchInfo singleLeft;
		if(matches.size()>1) {
			singleLeft = pickRandom(random, matches);
		} else {
			singleLeft = matches.get(0);
		}
		// Gives the first position of the chosen match in otherMatches by equals, or -1 if it is
		// absent.
		return otherMatches.indexOf(singleLeft);
	}


	/**
	 * minCount is the lowest matchCount that a HitTypeInfo of this type accepts.
	 */
	public enum HitType {
		
		UNMAPPED(0),
		TOO_MANY_HITS(0),
		UNIQUE_INTERGENIC(1),
		SHARED_INTERGENIC(1),
		UNIQUE_GENE(1),
		SHARED_GENE(1),
		SHARED_GENE_UNIQUE_TRANSCRIPT(1),
		SHARED_GENE_SHARED_TRANSCRIPT(1),
		UNIQUE_GENE_UNIQUE_TRANSCRIPT(1),
		UNIQUE_GENE_SHARED_TRANSCRIPT(1);

		private final int minCount;

		private HitType(int i) {
			minCount = i;
		}
		
		public void checkCount(int count) {
			if(count<minCount) {
				throw new IllegalStateException("Multimatch count is wrong! "+count+" < minimum expected count ("+minCount+")");
			}
		}
		
	}


	/**
	 * Keeps the matches accepted by context, in their order. When none pass, the shared immutable
	 * empty list is returned, so callers must not add to the result.
	 */
	static List<MatchInfo> filterMatches(List<MatchInfo> matches, RnaReference context) {
		List<MatchInfo> filtered = null;
		for (MatchInfo matchInfo : matches) {
			if(context.isMatch(matchInfo)) {
				if(filtered ==null) {
					filtered = CreateList.of();
				}
				filtered.add(matchInfo);
			}
		}
		if(filtered ==null) return Collections.emptyList();
		return filtered;
	}

	/**
	 * Returns the positions i where both matches.get(i) and mateMatches.get(i) are accepted.
	 * mateMatches must be at least as long as matches. The same empty-list rule as filterMatches
	 * applies.
	 */
	static List<Integer> matchingIndices(List<MatchInfo> matches, List<MatchInfo> mateMatches, RnaReference context) {
		List<Integer> matchingIndices = null;
		for (int i = 0; i < matches.size(); i++) {
			if(context.isMatch(matches.get(i)) && context.isMatch(mateMatches.get(i))) {
				if(matchingIndices==null) matchingIndices = CreateList.of();
				matchingIndices.add(i);
			}			
		}
		if(matchingIndices==null) return Collections.emptyList();
		return matchingIndices;
	}
	
	public enum HitLocation {
		UNMAPPED,
		INTERGENIC,
		EXON,
		EXON_EXON,
		INTRON
	}

}
