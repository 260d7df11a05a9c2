/*
 * Holds the result of one differential methylation test for a region: pooled case and control read
 * counts over a number of cytosine sites, plus a p-value, all fixed at construction. The getters
 * derive per-site coverage means and methylation levels from those counts. toFeature turns the
 * whole record into a region feature, with one annotation per figure. A control sample count below
 * zero marks a case-only result, and toFeature then reports no control figures.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.differentialmethylation;

import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.List;

public class DifferentiallyMethylatedRegion {

	public final static String FEATURE_TYPE = FeatureTypes.REGION;

	/**
	 * Annotation keys written by toFeature; each one names a single key-value pair on the produced
	 * feature.
	 */
	private final static String ANNOKEY_SITE_COUNT = "Cytosines".intern();
	private final static String ANNOKEY_CASE_SAMPLES = "Case samples".intern();
	private final static String ANNOKEY_CASE_COVERAGE = "Case coverage".intern();
	private final static String ANNOKEY_CASE_COVERAGE_MEAN = "Case coverage mean".intern();
	private final static String ANNOKEY_CASE_METHYLATED = "Case methylated".intern();
	private final static String ANNOKEY_CASE_METHYLATION_LEVEL = "Case methylation level".intern();
	private final static String ANNOKEY_CONTROL_SAMPLES = "Control samples".intern();
	private final static String ANNOKEY_CONTROL_COVERAGE = "Control coverage".intern();
	private final static String ANNOKEY_CONTROL_COVERAGE_MEAN = "Control coverage mean".intern();
	private final static String ANNOKEY_CONTROL_METHYLATED = "Control methylated".intern();
	private final static String ANNOKEY_CONTROL_METHYLATION_LEVEL = "Control methylation level".intern();
	private final static String ANNOKEY_PVALUE = "p-value".intern();

	/**
	 * Counts are summed over every site and sample of a group; siteCount is the divisor used for
	 * the coverage means.
	 */
	private final Interval interval;
	private final int siteCount;
	private final int caseSampleCount;
	private final int caseCoverage;
	private final int caseMethylatedCoverage;
	private final int controlSampleCount;
	private final int controlCoverage;
	private final int controlMethylatedCoverage;
	private final double pValue;

	/**
	 * Shared result with no interval, zero counts and a p-value of -1; its control sample count is
	 * 0 rather than -1, so toFeature treats it as having control figures.
	 */
	public static final DifferentiallyMethylatedRegion INSUFFICIENT_SAMPLES_INSTANCE = new DifferentiallyMethylatedRegion(	null, 0, 0, 0, 0, 0, 0, 0, -1);;;

	/**
	 * Case-only form: sets all three control fields to -1, which getControlSampleCount reports and
	 * which toFeature reads to leave out the control keys.
	 */
	public DifferentiallyMethylatedRegion(Interval interval,
			int siteCount,
			int caseSampleCount,
			int caseCoverage,
			int caseMethylatedCoverage,
			double pValue) {


		this.interval = interval;
		this.siteCount = siteCount;
		this.caseSampleCount = caseSampleCount;
		this.caseCoverage = caseCoverage;
		this.caseMethylatedCoverage = caseMethylatedCoverage;
		this.controlSampleCount = -1;
		this.controlCoverage = -1;
		this.controlMethylatedCoverage = -1;
		this.pValue = pValue;

	}

	public DifferentiallyMethylatedRegion(Interval interval,
			int siteCount,
			int caseSampleCount,
			int caseCoverage,
			int caseMethylatedCoverage, 
			int controlSampleCount, 
			int controlCoverage,
			int controlMethylatedCoverage,
			double pValue) {


		this.interval = interval;
		this.siteCount = siteCount;
		this.caseSampleCount = caseSampleCount;
		this.caseCoverage = caseCoverage;
		this.caseMethylatedCoverage = caseMethylatedCoverage;
		this.controlSampleCount = controlSampleCount;
		this.controlCoverage = controlCoverage;
		this.controlMethylatedCoverage = controlMethylatedCoverage;
		this.pValue = pValue;
	}

	public Interval getInterval() {
		return interval;
	}

	public int getSiteCount() {
		return siteCount;
	}

	public int getCaseSampleCount() {
		return caseSampleCount;
	}

	public int getCaseCoverage() {
		return caseCoverage;
	}

	/**
	 * Average reads per site, e.g. 120 case reads over 40 sites gives 3.0; this is double
	 * division, so a siteCount of 0 yields NaN or infinity instead of throwing.
	 */
	public double getCaseCoverageMean() {
		return (double) caseCoverage / siteCount;
	}

	public int getCaseMethylatedCoverage() {
		return caseMethylatedCoverage;
	}

	/**
	 * Fraction of covered reads that were methylated, e.g. 30 of 120 gives 0.25; it returns 0 when
	 * there is no coverage, so no division by zero occurs.
	 */
	public double getCaseMethylationLevel() {
		return (caseCoverage == 0) ? (0) : ( (double) caseMethylatedCoverage / caseCoverage );
	}

	public int getControlSampleCount() {
		return controlSampleCount;
	}

	public int getControlCoverage() {
		return controlCoverage;
	}

	/**
	 * Same per-site mean for controls; for a case-only result this divides -1 by siteCount, but
	 * toFeature never calls it in that case.
	 */
	public double getControlCoverageMean() {
		return (double) controlCoverage / siteCount;
	}

	public int getControlMethylatedCoverage() {
		return controlMethylatedCoverage;
	}

	public double getControlMethylationLevel() {
		return (controlCoverage == 0) ? (0) : ( (double) controlMethylatedCoverage / controlCoverage );
	}


	public double getPValue() {
		return pValue;
	}

	/**
	 * Collects the site count, five case figures, five control figures when present and the
	 * p-value, in that order, then wraps them in an unnamed feature over the interval.
	 */
	public Feature toFeature() {
		final List<ClcKeyValue> kvs = new ArrayList<>(13);
		kvs.add( new ClcKeyValue(ANNOKEY_SITE_COUNT, getSiteCount()) );
		kvs.add( new ClcKeyValue(ANNOKEY_CASE_SAMPLES, getCaseSampleCount()) );
		kvs.add( new ClcKeyValue(ANNOKEY_CASE_COVERAGE, getCaseCoverage()) );
		kvs.add( new ClcKeyValue(ANNOKEY_CASE_COVERAGE_MEAN, getCaseCoverageMean()) );
		kvs.add( new ClcKeyValue(ANNOKEY_CASE_METHYLATED, getCaseMethylatedCoverage()) );
		kvs.add( new ClcKeyValue(ANNOKEY_CASE_METHYLATION_LEVEL, getCaseMethylationLevel()) );
		// A control count of zero or more means a two-group result; the -1 set by the case-only
		// constructor skips all five control keys.
		if ( 0 <= getControlSampleCount() ) {
			kvs.add( new ClcKeyValue(ANNOKEY_CONTROL_SAMPLES, getControlSampleCount()) );
			kvs.add( new ClcKeyValue(ANNOKEY_CONTROL_COVERAGE, getControlCoverage()) );
			kvs.add( new ClcKeyValue(ANNOKEY_CONTROL_COVERAGE_MEAN, getControlCoverageMean()) );
			kvs.add( new ClcKeyValue(ANNOKEY_CONTROL_METHYLATED, getControlMethylatedCoverage()) );
			kvs.add( new ClcKeyValue(ANNOKEY_CONTROL_METHYLATION_LEVEL, getControlMethylationLevel()) );
		}
		kvs.add( new ClcKeyValue(ANNOKEY_PVALUE, getPValue()) );

		return new Feature(	"", new Region(interval), FEATURE_TYPE, kvs );
	}

}
