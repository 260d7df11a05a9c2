/*
 * Strategy that classifies a multi-alignment match into a HitTypeInfo, either for a properly
 * paired match or for one mate chosen by secondOfPair, given a Random and the expression builder.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.genomics.base.rnaseq.match.MultiAlignMatchResult;

import java.util.Random;

public interface HitTypeFinderStrategy {

	HitTypeTools.HitTypeInfo findAccurateTypeProperPaired(MultiAlignMatchResult match, Random random, RnaSeqExpressionBuilder stats);

	HitTypeTools.HitTypeInfo findAccurateType(MultiAlignMatchResult splitIntoPairedMultiMatchResults, Random random, RnaSeqExpressionBuilder stats, boolean secondOfPair);
}
