/*
 * Describes one signature finder: it collects alignments through addMatch, exposes its collected
 * values as a frequency distribution and average, takes a CutOffCalculator, and reports regions
 * whose values fall outside it. SignatureFinderSetImpl drives these finders, reads their report
 * types and uses background to choose which coverage finder serves as each one's comparison.
 */
package com.zalvevio.api.base.algo.structuralvariation.signaturefinders;

import com.zalvevio.api.base.algo.structuralvariation.SignatureList;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

public interface SignatureFinder extends Cleanupable {

	FrequencyDistribution getFrequencyDistribution();

	double getAverage();

	int getValue(int position);

	int getCountUsed();

	/**
	 * SignatureFinderSetImpl.calcCutoff calls this once per finder with a Poisson or binomial
	 * calculator.
	 */
	void setCutoff(CutOffCalculator coverageCalculator);

	void addMatch(ScatteredLocalAlignment match);

	/**
	 * Find regions with higher or lower value than expected
	 */
	void findAbberantRegions(Activity activity, MatchListSession matchListSession, SignatureList.Builder builder) throws InterruptedException;

	/**
	 * SignatureFinderSetImpl adds report cutoff information for this direction only when the
	 * result is non-null, so null means no report entry.
	 */
	StructuralVariantFeatureTypes lowerThanExpected();

	StructuralVariantFeatureTypes higherThanExpected();

	/**
	 * SignatureFinderSetImpl looks this key up in its coverage map to pick the background finder
	 * for the binomial cutoff; if no finder is registered for that key, null is passed on.
	 */
	SignatureFinderSetImpl.CoverageBackground background();

	CutOffCalculator getCutOffCalculator();
}
