/*
 * Fans each call out to the registered finders, with coverage finders always handled before the
 * ordinary list. Matches, cleanup and report entries go to every finder. calcCutoff computes
 * cutoffs from what the finders hold when it runs: a Poisson cutoff for the ALL coverage finder,
 * and a binomial cutoff for each listed finder against the coverage finder selected by its
 * background(). findAbberantRegions then runs the ALL coverage finder and the listed finders over
 * one shared session, with progress split evenly.
 */
package com.zalvevio.api.base.algo.structuralvariation.signaturefinders;

import com.zalvevio.api.base.algo.structuralvariation.SignatureList;
import com.zalvevio.api.base.algo.structuralvariation.algo.StructuralVariantReportBuilder;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.List;
import java.util.Map;

public class SignatureFinderSetImpl implements SignatureFinderSet {

    public enum CoverageBackground {ALL, UNIQUE_ONLY}

    final List<SignatureFinder> list;
    final Map<CoverageBackground, SignatureFinder> coverage;

    SignatureFinderSetImpl(List<SignatureFinder> signatureFinders, Map<CoverageBackground, SignatureFinder> coverage) {
        this.list = signatureFinders;
        this.coverage = coverage;
    }

    @Override
    public void cleanup() {
        for (SignatureFinder sf : coverage.values()) {
            sf.cleanup();
        }
        for (SignatureFinder sf : list) {
            sf.cleanup();
        }
    }

    @Override
    public void addMatch(ScatteredLocalAlignment match) {
        for (SignatureFinder sf : coverage.values()) {
            sf.addMatch(match);
        }
        for (SignatureFinder sf : list) {
            sf.addMatch(match);
        }
    }

    @Override
    public void addCutoffInformationToReport(StructuralVariantReportBuilder builder) {
        for (SignatureFinder sf : coverage.values()) {
            addDistributionToBuilder(builder, sf);
        }
        for (SignatureFinder sf : list) {
            addDistributionToBuilder(builder, sf);
        }
    }

    /**
     * A finder adds up to two entries: the higher type with flag true and the lower type with flag
     * false. A null type adds nothing, so the unaligned-end finders add one entry each.
     */
    private void addDistributionToBuilder(StructuralVariantReportBuilder builder, SignatureFinder sf) {
        StructuralVariantFeatureTypes type = sf.higherThanExpected();
        if (type != null)
            builder.addCutoffInfo(type, sf.getCountUsed(), sf.getCutOffCalculator(), true);
        type = sf.lowerThanExpected();
        if (type != null)
            builder.addCutoffInfo(type, sf.getCountUsed(), sf.getCutOffCalculator(), false);
    }

    /**
     * <p>
     * Calculate the cutoff for all matches added to the signature finders.
     * </p>
     *
     * @throws InterruptedException If the activity was stopped.
     */
    @Override
    public void calcCutoff(double pValue, Activity activity) throws InterruptedException {
        // Each step gets 1/count of the progress. With three listed finders and an ALL coverage
        // finder, count is 4 and each step is 0.25. With no finders, neither branch runs.
        int count = numberOfSignatureFinders();
        SignatureFinder coverageFinder = coverage.get(CoverageBackground.ALL);
        if (coverageFinder != null) {
            Activity child = activity.getChildActivity(1.0 / (double) count);
            coverageFinder.setCutoff(CutOffCalculator.createPoissonCutoffs(coverageFinder, pValue));
            child.setProgress(1.0);
        }
        for (SignatureFinder sf : list) {
            Activity child = activity.getChildActivity(1.0 / (double) count);
            // The background finder is null when none was registered for sf's background. A
            // UNIQUE_ONLY finder gets no cutoff or region search of its own here; it serves only
            // as this background.
            CutOffCalculator cc = CutOffCalculator.createBinomialCutoff(sf, coverage.get(sf.background()), pValue);
            sf.setCutoff(cc);
            child.setProgress(1d);
            child.checkStop();
        }
    }

    @Override
    public void findAbberantRegions(Activity findingRegions, MatchList matches, SymbolSource main, SignatureList.Builder builder) throws InterruptedException {

        // One session is built per call and shared by every finder below.
        MatchListSession session = MatchListSession.forMatchList(matches, main);

        int count = numberOfSignatureFinders();

        SignatureFinder coverageFinder = coverage.get(CoverageBackground.ALL);
        if (coverageFinder != null) {
            coverageFinder.findAbberantRegions(findingRegions.getChildActivity(1.0 / (double) count), session, builder);
        }
        for (SignatureFinder sf : list) {
            sf.findAbberantRegions(findingRegions.getChildActivity(1.0 / (double) count), session, builder);
        }

    }

    public int numberOfSignatureFinders() {
        // Counts only the ALL coverage finder, matching the steps in calcCutoff and
        // findAbberantRegions.
        return list.size() + (coverage.containsKey(CoverageBackground.ALL) ? 1 : 0);
    }

}
