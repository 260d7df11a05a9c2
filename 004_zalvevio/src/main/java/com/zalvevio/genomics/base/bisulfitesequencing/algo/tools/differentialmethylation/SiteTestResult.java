package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.differentialmethylation;

import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * A statistical test result describing a site with differential methylation between case samples and control samples.
 * 
 */
public class SiteTestResult {
    /*
     * STATIC FIELDS
     */

    /** The feature type to determine a region result from a tracklet. */
    public static final String REGION_FEATURE_TYPE = FeatureTypes.REGION;

    /**
     * Property keys for the output feature. The control keys are only used when control samples
     * were counted.
     */
    private static final String CYTOSINES_KEY = "Cytosines".intern();
    private static final String CASE_SAMPLES_KEY = "Case samples".intern();
    private static final String CASE_COVERAGE_KEY = "Case coverage".intern();
    private static final String CASE_COVERAGE_MEAN_KEY = "Case coverage mean".intern();
    private static final String CASE_METHYLATED_KEY = "Case methylated".intern();
    private static final String CASE_METHYLATION_LEVEL_KEY = "Case methylation level".intern();
    private static final String CONTROL_SAMPLES_KEY = "Control samples".intern();
    private static final String CONTROL_COVERAGE_KEY = "Control coverage".intern();
    private static final String CONTROL_COVERAGE_MEAN_KEY = "Control coverage mean".intern();
    private static final String CONTROL_METHYLATED_KEY = "Control methylated".intern();
    private static final String CONTROL_METHYLATION_LEVEL_KEY = "Control methylation level".intern();
    private static final String P_VALUE_KEY = "p-value".intern();

    /*
     * INSTANCE FIELDS
     */

    /** The interval the statistics describe. */
    private final Interval interval;

    /** The total number of cytosines in case and control samples. */
    private final int cytosines;

    /** The number of case samples with at least one cytosine. */
    private final int caseSamples;

    /** The sum of the coverages of all cytosines in all case samples. */
    private final int caseCoverage;

    /** The sum of the methylated counts of all cytosines in all case samples. */
    private final int caseMethylated;

    /** The number of control samples with at least one cytosine. If negative, no control samples are taken into account. */
    private final int controlSamples;

    /** The sum of the coverages of all cytosines in all control samples. */
    private final int controlCoverage;

    /** The sum of the methylated counts of all cytosines in all control samples. */
    private final int controlMethylated;

    /** The resulting p-value for this site. */
    private final double pValue;

    /*
     * CONSTRUCTORS
     */

    /**
     * Creates an instance without control samples.
     * 
     * @param interval The interval the statistics describe.
     * @param cytosines The total number of cytosines in case samples.
     * @param caseSamples The number of case samples with at least one cytosine.
     * @param caseCoverage The sum of the coverages of all cytosines in all case samples.
     * @param caseMethylated The sum of the methylated counts of all cytosines in all case samples.
     * @param pValue The resulting p-value for this site.
     */
    public SiteTestResult(Interval interval,
                          int cytosines,
                          int caseSamples,
                          int caseCoverage,
                          int caseMethylated,
                          double pValue) {
        this.interval = interval;
        this.cytosines = cytosines;
        this.caseSamples = caseSamples;
        this.caseCoverage = caseCoverage;
        this.caseMethylated = caseMethylated;
        // -1 in the control fields marks a result with no control group, and toFeature then leaves
        // out the control properties.
        this.controlSamples = -1;
        this.controlCoverage = -1;
        this.controlMethylated = -1;
        this.pValue = pValue;
    }

    /**
     * Creates an instance with control samples.
     * 
     * @param interval The interval the statistics describe.
     * @param cytosines The total number of cytosines in case samples.
     * @param caseSamples The number of case samples with at least one cytosine.
     * @param caseCoverage The sum of the coverages of all cytosines in all case samples.
     * @param caseMethylated The sum of the methylated counts of all cytosines in all case samples.
     * @param controlSamples The number of control samples with at least one cytosine.
     * @param controlCoverage The sum of the coverages of all cytosines in all control samples.
     * @param controlMethylated The sum of the methylated counts of all cytosines in all control samples.
     * @param pValue The resulting p-value for this site.
     */
    public SiteTestResult(Interval interval,
                          int cytosines,
                          int caseSamples,
                          int caseCoverage,
                          int caseMethylated,
                          int controlSamples,
                          int controlCoverage,
                          int controlMethylated,
                          double pValue) {
        this.interval = interval;
        this.cytosines = cytosines;
        this.caseSamples = caseSamples;
        this.caseCoverage = caseCoverage;
        this.caseMethylated = caseMethylated;
        this.controlSamples = controlSamples;
        this.controlCoverage = controlCoverage;
        this.controlMethylated = controlMethylated;
        this.pValue = pValue;
    }

    /*
     * METHODS
     */

    /**
     * An empty result that indicates no cytosines.
     */
    public static final SiteTestResult EMPTY = new SiteTestResult(null, 0, 0, 0, 0, 0, 0, 0, -1);

    /**
     * Gets the interval this result describes.
     * 
     * @return The interval.
     */
    public Interval getInterval() {
        return interval;
    }

    /**
     * Gets the total number of cytosines in windows of case samples.
     * 
     * @return The total number of cytosines.
     */
    public int getCytosines() {
        return cytosines;
    }

    /**
     * Gets the number of case samples with at least one cytosine.
     * 
     * @return The number of samples.
     */
    public int getCaseSamples() {
        return caseSamples;
    }

    /**
     * Gets the total coverage of a position summed over all case samples.
     * 
     * @return The coverage sum.
     */
    public int getCaseCoverage() {
        return caseCoverage;
    }

    /**
     * Gets the mean coverage of a position for the case samples.
     * 
     * @return The mean coverage.
     */
    public double getCaseCoverageMean() {
        // Double division: when cytosines is 0, this gives NaN or infinity instead of throwing.
        return (double) caseCoverage / (double) cytosines;
    }

    /**
     * Gets the total methylated count of a position summed over all case samples.
     * 
     * @return The methylated count sum.
     */
    public int getCaseMethylated() {
        return caseMethylated;
    }

    /**
     * Gets the methylation level for a site amongst all case samples.
     * 
     * @return The methylation level.
     */
    public double getCaseMethylationLevel() {
        // Zero coverage gives a level of 0. Otherwise, for example, 30 methylated out of 40 gives
        // 0.75.
        return caseCoverage == 0 ? 0 : ((double) caseMethylated) / caseCoverage;
    }

    /**
     * Gets the number of control samples that are taken into account at this site.
     * 
     * @return The number of samples. Negative if no control samples are used.
     */
    public int getControlSamples() {
        return controlSamples;
    }

    /**
     * Gets the total coverage of a position summed over all control samples.
     * 
     * @return The coverage sum.
     */
    public int getControlCoverage() {
        return controlCoverage;
    }

    /**
     * Gets the mean coverage of a position for the control samples.
     * 
     * @return The mean coverage.
     */
    public double getControlCoverageMean() {
        // Divides by the same cytosine count as the case mean.
        return (double) controlCoverage / (double) cytosines;
    }

    /**
     * Gets the total methylated count of a position summed over all control samples.
     * 
     * @return The methylated count sum.
     */
    public int getControlMethylated() {
        return controlMethylated;
    }

    /**
     * Gets the methylation level for a site amongst all control samples.
     * 
     * @return The methylation level.
     */
    public double getControlMethylationLevel() {
        // Zero coverage gives a level of 0, matching the case level.
        return controlCoverage == 0 ? 0 : ((double) controlMethylated) / controlCoverage;
    }

    /**
     * Gets the p-value of this site. The p-value is a number between 0 and 1, or negative if it was not calculated.
     * 
     * @return The p-value.
     */
    public double getPValue() {
        return pValue;
    }

    /**
     * Converts this test result to a feature.
     * 
     * @return A feature that represents all the statistics in this object.
     */
    public Feature toFeature() {
        List<ClcKeyValue> properties = new ArrayList<ClcKeyValue>(13);
        properties.add(new ClcKeyValue(CYTOSINES_KEY, getCytosines()));
        properties.add(new ClcKeyValue(CASE_SAMPLES_KEY, getCaseSamples()));
        properties.add(new ClcKeyValue(CASE_COVERAGE_KEY, getCaseCoverage()));
        properties.add(new ClcKeyValue(CASE_COVERAGE_MEAN_KEY, getCaseCoverageMean()));
        properties.add(new ClcKeyValue(CASE_METHYLATED_KEY, getCaseMethylated()));
        properties.add(new ClcKeyValue(CASE_METHYLATION_LEVEL_KEY, getCaseMethylationLevel()));
        // Control properties are written only when a control count was recorded, which is zero or
        // more. The -1 from the case-only constructor leaves them out.
        if (getControlSamples() >= 0) {
            properties.add(new ClcKeyValue(CONTROL_SAMPLES_KEY, getControlSamples()));
            properties.add(new ClcKeyValue(CONTROL_COVERAGE_KEY, getControlCoverage()));
            properties.add(new ClcKeyValue(CONTROL_COVERAGE_MEAN_KEY, getControlCoverageMean()));
            properties.add(new ClcKeyValue(CONTROL_METHYLATED_KEY, getControlMethylated()));
            properties.add(new ClcKeyValue(CONTROL_METHYLATION_LEVEL_KEY, getControlMethylationLevel()));
        }
        properties.add(new ClcKeyValue(P_VALUE_KEY, getPValue()));

        // The feature covers the whole window interval and carries every statistic as a property.
        return new Feature("", new Region(interval), REGION_FEATURE_TYPE, properties);
    }
}
