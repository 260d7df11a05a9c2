/*
 * Declares the four user settings of the analysis: the metric column, the per-sample minimum
 * value, the minimum percentage of passing samples and an optional annotation track. They sit
 * under a "Settings" group with three child groups. The algorithm wraps its AlgoParameters in this
 * class and reads each key field directly, for example params.metric.get(). The keys container
 * lists all four keys, so resetting to defaults and reporting keys cover each of them.
 */
package com.zalvevio.genomics.base.algo.targetregion.coverage;

import com.zalvevio.api.base.algorithm.blast.BlastFactory;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Interpreter for target region coverage analysis algorithm.
 */
public class TargetRegionCoverageAnalysisParameters extends AlgoParametersInterpreter {
    /**
     * Returned by getClassKey as the identifier of this parameter set.
     */
    private static final String CLASS_KEY = "target_region_coverage_analysis_parameters";

    /**
     * The three groups below are children of this one, so they appear as sections under
     * "Settings".
     */
    public final ParameterGroup topGroup = ParameterGroup.topLevel("target-region-coverage-analysis-parameters", "Settings");
    public final ParameterGroup metricGroup = ParameterGroup.childOf(topGroup, "Analysis metric");
    public final ParameterGroup thresholdGroup = ParameterGroup.childOf(topGroup, "Define thresholds");
    public final ParameterGroup annotationGroup = ParameterGroup.childOf(topGroup, "Annotations");

    /**
     * Exactly one metric must be chosen. Its name selects the annotation column whose numeric
     * value is read from each input feature.
     */
    public final EnumKey<Metric> metric = Keys.newEnumKey(this, "metric", Metric.class)
            .labelled("Metric")
            .describedAs("The analysis will be done using this metric column from the input tracks")
            .defaultsTo(Metric.MIN_COVERAGE)
            .withMultiplicity(1,1)
            .inGroup(metricGroup)
            .done();

    /**
     * Inclusive range from 0 up to Double.MAX_VALUE. A sample passes a region when its value is
     * greater than or equal to this number, so with the default of 30 a value of exactly 30.0
     * passes.
     */
    public final DoubleKey minimumThreshold = Keys.newDoubleKey(this, "min-threshold-individual")
            .labelled("Minimum threshold, individual values")
            .describedAs("Individual samples (input tracks) should have at least this value for the given metric")
            .defaultsTo(30.0)
            .minMax(0.0, true, Double.MAX_VALUE, true)
            .inGroup(thresholdGroup)
            .done();

    /**
     * Inclusive range from 0 to 100. With the default of 80 and five input tracks, at least four
     * must pass, because 4 × 100 / 5 = 80 and the comparison is greater-or-equal.
     */
    public final DoubleKey minimumSamplePercentage = Keys.newDoubleKey(this, "min-samples-percentage")
            .labelled("Minimum percentage of samples above minimum threshold")
            .describedAs("Percentage of samples (input tracks) that should pass the minimum thresholds for the given metric")
            .defaultsTo(80.0)
            .minMax(0.0, true, 100.0, true)
            .inGroup(thresholdGroup)
            .done();

    /**
     * Optional, at most one track. It may only be added when it shares the genome of the selected
     * inputs, which the algorithm relies on when overlapping it with the target regions.
     */
    public final ClcObjectKey annotationTrack = Keys.newClcObjectKey(this, "annotation-track")
            .labelled("Annotation track")
            .describedAs("Optional feature track e.g. gene, CDS, or mRNA track. The track is used to annotate target regions based on overlap.")
            .allowedTypes(FeatureTrack.class)
            .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
            .withMultiplicity(0,1)
            .inGroup(annotationGroup)
            .done();

    /**
     * setToDefault, getKeyObjects and getKeys all work through this container, so a key that is
     * left out of it would not be reset or reported.
     */
    protected KeyContainer keys = new KeyContainer(metric, minimumThreshold, minimumSamplePercentage, annotationTrack);

    public TargetRegionCoverageAnalysisParameters(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    public String getClassKey() {
        return CLASS_KEY;
    }

    List<String> availableBlastDatabases(ApplicationContext context) {
        return BlastFactory.getInstance().getDatabaseLocations(context);
    }
}
