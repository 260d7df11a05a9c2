package com.zalvevio.api.base.algo.structuralvariation.signaturefinders;

import com.zalvevio.api.base.algo.structuralvariation.SignatureList;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

/**
 * <p>
 * Interface for looking for features in a set of matches.
 * </p>
 *
 *
 */
public interface SignatureFinder extends Cleanupable {

    FrequencyDistribution getFrequencyDistribution();

    long getSum();

    double getAverage();

    /**
     * Ask for the number of matches it takes to get the feature
     *
     * @param hits The number of matches you want.
     * @return The number of matches for the feature simplerity factor to be
     *         returned.
     */
    int getValue(int hits);

    /**
     * Reported alongside the cutoff calculator in the cutoff section of the report.
     */
    int getCountUsed();

    /**
     * The set assigns this in calcCutoff. Coverage finders use a Poisson cutoff and list finders a
     * binomial one.
     */
    void setCutoff(CutOffCalculator cutoff);

    /**
     * Add a match to the finder.
     *
     * @param match The match.
     */
    void addMatch(ScatteredLocalAlignment match);

    /**
     * Find abberant regions in matches.
     *
     * @param activity The activity for reporting progress.
     * @param matches  The matches to find aberrant region in.
     * @param builder  The signatureList to add the aberrant regions to.
     * @throws InterruptedException If the activity was stopped.
     */
    void findAbberantRegions(Activity activity, MatchListSession matches, SignatureList.Builder builder) throws InterruptedException;

    /**
     * What t0 put in output report if there are less hits that the cutoff
     *
     * @return The feature to show.
     */
    StructuralVariantFeatureTypes lowerThanExpected();

    /**
     * What t0 put in output report if there are more hits that the cutoff
     *
     * @return The feature to show.
     */
    StructuralVariantFeatureTypes higherThanExpected();

    /**
     * Selects which coverage finder the set uses as the background for this finder's binomial
     * cutoff. If no finder is registered for it, null is passed.
     */
    SignatureFinderSetImpl.CoverageBackground background();

    /**
     * Read when the set writes cutoff information to the report.
     */
    CutOffCalculator getCutOffCalculator();
}
