/*
 * Declares how a group of signature finders is driven as one unit: alignments are fed in through
 * addMatch, calcCutoff turns what was gathered into thresholds, addCutoffInformationToReport
 * copies those thresholds into a report, and findAbberantRegions emits signatures into a builder.
 * SignatureFinderSetImpl forwards each of these calls to every finder it holds, and Cleanupable
 * adds the release step.
 */
package com.zalvevio.api.base.algo.structuralvariation.signaturefinders;

import com.zalvevio.api.base.algo.structuralvariation.SignatureList;
import com.zalvevio.api.base.algo.structuralvariation.algo.StructuralVariantReportBuilder;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

public interface SignatureFinderSet extends Cleanupable {

	void addMatch(ScatteredLocalAlignment match);

	/**
	 * The implementation passes p unchanged to CutOffCalculator as the cutoff for every finder,
	 * Poisson for the ALL coverage finder and binomial for the rest.
	 */
	void calcCutoff(double p, Activity activity) throws InterruptedException;

	void addCutoffInformationToReport(StructuralVariantReportBuilder builder);

	/**
	 * The implementation wraps matchList and seqSource in one MatchListSession and hands that same
	 * session to each finder in turn.
	 */
	void findAbberantRegions(Activity child, MatchList matchList, SymbolSource seqSource, SignatureList.Builder builder) throws InterruptedException;
}
