/*
 * Fans every SignatureFinderSet call out to its coverage finders and then its plain finders,
 * always in that order. calcCutoff gives the ALL coverage finder a Poisson cutoff and each plain
 * finder a binomial cutoff measured against the coverage finder named by its background. Progress
 * is split evenly across the ALL finder plus the plain finders, and one MatchListSession is shared
 * by all of them during region finding.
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

	/**
	 * Keys for coverage finders; each plain finder names one through background() to select its
	 * comparison coverage.
	 */
	public static enum CoverageBackground {
		ALL, UNIQUE_ONLY
	}

	final List<SignatureFinder> list;
	final Map<CoverageBackground, SignatureFinder> coverage;

	SignatureFinderSetImpl(List<SignatureFinder> list, Map<CoverageBackground, SignatureFinder> coverage) {
		this.list = list;
		this.coverage = coverage;
	}

	@Override
	public void cleanup() {
		for (SignatureFinder finder : coverage.values()) {
			finder.cleanup();
		}
		for (SignatureFinder finder : list) {
			finder.cleanup();
		}
	}

	@Override
	public void addMatch(ScatteredLocalAlignment match) {
		for (SignatureFinder finder : coverage.values()) {
			finder.addMatch(match);
		}
		for (SignatureFinder finder : list) {
			finder.addMatch(match);
		}
	}

	@Override
	public void addCutoffInformationToReport(StructuralVariantReportBuilder builder) {
		for (SignatureFinder finder : coverage.values()) {
			addDistributionToBuilder(builder, finder);
		}
		for (SignatureFinder finder : list) {
			addDistributionToBuilder(builder, finder);
		}
	}

	/**
	 * A finder may add up to two report entries, one for high values (flag true) and one for low
	 * values (flag false), each skipped when its type is null.
	 */
	private void addDistributionToBuilder(StructuralVariantReportBuilder builder, SignatureFinder finder) {
		StructuralVariantFeatureTypes type;
		if ((type = finder.higherThanExpected()) != null) {
			builder.addCutoffInfo(type, finder.getCountUsed(), finder.getCutOffCalculator(), true);
		}
		if ((type = finder.lowerThanExpected()) != null) {
			builder.addCutoffInfo(type, finder.getCountUsed(), finder.getCutOffCalculator(), false);
		}
	}

	/**
	 * The ALL finder is processed first because the binomial cutoffs below may use it as
	 * background. With three plain finders and an ALL finder, totalNumber is 4, so each child
	 * activity gets 1.0 / 4 = 0.25 of the progress. An UNIQUE_ONLY finder gets no cutoff here; it
	 * serves only as a background. When there are no plain finders and no ALL finder, totalNumber
	 * is 0, but no child is ever created, so the division is never used.
	 */
	@Override
	public void calcCutoff(double cutoff, Activity activity) throws InterruptedException {
		int totalNumber = numberOfSignatureFinders();

		SignatureFinder coverageAll;

		if ((coverageAll = coverage.get(CoverageBackground.ALL)) != null) {
			Activity child = activity.getChildActivity(1.0 / totalNumber);
			coverageAll.setCutoff(CutOffCalculator.createPoissonCutoffs(coverageAll, cutoff));
			child.setProgress(1.0);
		}

		for (SignatureFinder finder : list) {
			Activity child = activity.getChildActivity(1.0 / totalNumber);
			// The background finder is looked up anew for each finder; if none was registered for
			// that key, null is passed to createBinomialCutoff.
			CutOffCalculator cutOffCalculator = CutOffCalculator.createBinomialCutoff(finder, coverage.get(finder.background()), cutoff);
			finder.setCutoff(cutOffCalculator);
			child.setProgress(1.0);
			// Lets a stop request end the loop between finders; the ALL step above has no such
			// check.
			child.checkStop();
		}
	}

	@Override
	public void findAbberantRegions(Activity activity, MatchList matchList, SymbolSource seqSource, SignatureList.Builder builder) throws InterruptedException {
		// One session is built and shared so that every finder reads the same match list and
		// sequence source.
		MatchListSession matchListSession = MatchListSession.forMatchList(matchList, seqSource);
		int totalNumber = numberOfSignatureFinders();
		SignatureFinder coverageAll = coverage.get(CoverageBackground.ALL);
		try {
			if (coverageAll != null) {
				coverageAll.findAbberantRegions(activity.getChildActivity(1.0 / totalNumber), matchListSession, builder);
			}
		}
		catch (InterruptedException e) {
			throw passThrough(e);
		}
		for (SignatureFinder finder : list) {
			finder.findAbberantRegions(activity.getChildActivity(1.0 / totalNumber), matchListSession, builder);
		}
	}

	/**
	 * Counts only the ALL coverage finder next to the plain ones, matching the steps that
	 * calcCutoff and findAbberantRegions take; an UNIQUE_ONLY finder adds nothing.
	 */
	public int numberOfSignatureFinders() {
		return list.size() + (coverage.containsKey(CoverageBackground.ALL) ? 1 : 0);
	}

	private static InterruptedException passThrough(InterruptedException e) {
		return e;
	}
}
