package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder.MatchInfo;
import com.zalvevio.genomics.base.algo.rnaseq.rna.HitResolver.HitTypeInfo;

import java.util.List;
import java.util.Random;

/**
 * Interface for the classification of a strategy to classify matches. 
 *
 *
 */
interface HitClassifier {
	
	/**
	 * Classifies the provided list of matches into the possible categories specified in {@link HitType}.
	 * 
	 * @param matches the matches mapping to the reference
	 * @param context holding the reference and annotations
	 * @param random any random instance
	 * @param isPaired whether the matches are derived from a paired or unpaired dataset
	 * @return a HitTypeInfo with detailed information about how the list of matches are categorized
	 */
	HitTypeInfo classify(List<MatchInfo> matches, RnaReference context, Random random, final boolean isPaired);

	/**
	 * Classifies the provided list of matches into the possible categories specified in {@link HitType},
	 * but taking the mate information into account.
	 * 
	 * @param matches the matches mapping to the reference of the first mate
	 * @param mateMatches the matches mapping to the reference of the second mate
	 * @param context holding the reference and annotations
	 * @param random any random instance
	 * @return a HitTypeInfo with detailed information about how the list of matches are categorized
	 */
	HitTypeInfo classifyPair(List<MatchInfo> matches, List<MatchInfo> mateMatches, RnaReference context, Random random);

}
