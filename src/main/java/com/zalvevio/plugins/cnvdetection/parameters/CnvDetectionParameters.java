/*
 * Declares the settings of the copy number variant detection as key fields of an interpreter over
 * the given AlgoParameters, each built by a fluent chain that sets its option name, label,
 * default, allowed range and group. The field initializers run after the superclass constructor
 * returns and before the constructor body, so every key exists when the constructor registers all
 * sixteen of them in one KeyContainer. Resetting to defaults, filling history entries and listing
 * keys are all delegated to that container, so a key takes part in them only if it is also passed
 * to addKeys. The nested GrainingLevel enum supplies the choices of the graining level key.
 */
package com.zalvevio.plugins.cnvdetection.parameters;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads and writes the settings of the copy number variant detection in the wrapped
 * AlgoParameters: the target regions, the control samples, the optional gene track and the
 * statistical settings of the target-level and region-level analysis.
 */
public class CnvDetectionParameters extends AlgoParametersInterpreter {

    /**
     * How fine the region-level segmentation is. Each level is a set of bandwidths (numbers of
     * targets on each side of a candidate breakpoint); breakpoints found at any of them are kept
     * as candidates. Smaller bandwidths find shorter regions.
     */
    public enum GrainingLevel {
        /**
         * The levels overlap: MEDIUM shares 5 and 10 with FINE, and COARSE shares 10 and 20 with
         * MEDIUM, so a one-step change of level swaps only one bandwidth in the set.
         */
        FINE("Fine (more, shorter regions)", 3, 5, 10),
        MEDIUM("Medium", 5, 10, 20),
        COARSE("Coarse (fewer, longer regions)", 10, 20, 40);

        /**
         * Returned by toString in place of the constant name.
         */
        private final String title;
        private final List<Integer> bandwidths;

        /**
         * The varargs let a constant list any number of bandwidths; they arrive in the order
         * written.
         */
        GrainingLevel(String title, Integer... bandwidths) {
            this.title = title;
            // List.of copies the array into an unmodifiable list, so getBandwidths can return it
            // without a copy; nothing sorts it, so the smallest-first order holds only because
            // each constant lists its values that way.
            this.bandwidths = List.of(bandwidths);
        }

        /**
         * @return the bandwidths of this level, smallest first
         */
        public List<Integer> getBandwidths() {
            return bandwidths;
        }

        /**
         * Gives the title, e.g. "Medium" rather than MEDIUM.
         */
        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * Input is split into three child groups for targets, controls and genes; coverage, analysis
     * and output are top-level groups of their own, and each key picks its group through inGroup.
     */
    private final ParameterGroup inputGroup = ParameterGroup.topLevel("cnv-input-group", "Input");
    private final ParameterGroup targetGroup = ParameterGroup.childOf(inputGroup, "Targets");
    private final ParameterGroup controlGroup = ParameterGroup.childOf(inputGroup, "Controls");
    private final ParameterGroup geneGroup = ParameterGroup.childOf(inputGroup, "Genes");
    private final ParameterGroup coverageGroup = ParameterGroup.topLevel("cnv-coverage-group", "Coverage");
    private final ParameterGroup analysisGroup = ParameterGroup.topLevel("cnv-analysis-group", "Analysis");
    private final ParameterGroup outputGroup = ParameterGroup.topLevel("cnv-output-group", "Output");

    /**
     * Filled only in the constructor; the overridden methods at the end answer from it alone.
     */
    private final KeyContainer keys = new KeyContainer();

    /**
     * Mandatory with multiplicity 1 to 1, so exactly one target track must be chosen, and it is
     * added under the SAME_GENOME constraint like the gene track.
     */
    public final ClcObjectKey targetTrackKey
            = Keys.newTrackKey(new TypeTrackSpec("Target regions", FeatureTrack.class), this, "target_track")
            .withOptionKey("target-track")
            .labelled("Target regions track")
            .describedAs("Annotation track with the targeted regions; coverage is taken in each of them")
            .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
            .mandatory()
            .withMultiplicity(1, 1)
            .inGroup(targetGroup)
            .done();

    /**
     * Read mappings or coverage tables of the control samples. Without any, the run is skipped.
     */
    public final ClcObjectKey controlMappingsKey
            = Keys.newClcObjectKey(this, "control_mappings")
            .withOptionKey("control-mappings")
            .labelled("Control mappings")
            .describedAs("Read mappings or target coverage tables of the control samples")
            .allowedTypes(MatchTrack.class, GeneralClcTabular.class)
            .allowedTypesDescription("Read mappings and coverage tables")
            .optional()
            .withMultiplicity(0, Integer.MAX_VALUE)
            .inGroup(controlGroup)
            .done();

    /**
     * Optional: with a gene track, the gene-level output is made.
     */
    public final ClcObjectKey geneTrackKey
            = Keys.newTrackKey(new TypeTrackSpec("Genes", FeatureTrack.class), this, "gene_track")
            .withOptionKey("gene-track")
            .labelled("Gene track")
            .describedAs("Optional gene track; genes that overlap the detected CNV regions are reported")
            .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
            .defaultsToNull()
            .optional()
            .withMultiplicity(0, 1)
            .inGroup(geneGroup)
            .done();

    /**
     * Off by default, so overlapping targets stay separate unless turned on.
     */
    public final BooleanKey mergeOverlappingTargets
            = Keys.newBooleanKey(this, "merge_overlapping_targets")
            .withOptionKey("merge-overlapping-targets")
            .labelled("Merge overlapping targets")
            .describedAs("Merge overlapping target regions into one before the analysis")
            .defaultsTo(false)
            .inGroup(targetGroup)
            .done();

    /**
     * The two coverage filters default differently: non-specific matches are left out unless this
     * is turned off.
     */
    public final BooleanKey ignoreNonSpecificMatches
            = Keys.newBooleanKey(this, "ignore_non_specific_matches")
            .withOptionKey("ignore-non-specific-matches")
            .labelled("Ignore non-specific matches")
            .describedAs("Leave reads that map equally well to more than one place out of the coverage")
            .defaultsTo(true)
            .inGroup(coverageGroup)
            .done();

    /**
     * Broken pairs are kept in the coverage unless this is turned on.
     */
    public final BooleanKey ignoreBrokenPairs
            = Keys.newBooleanKey(this, "ignore_broken_pairs")
            .withOptionKey("ignore-broken-pairs")
            .labelled("Ignore broken pairs")
            .describedAs("Leave reads whose mate maps elsewhere or not at all out of the coverage")
            .defaultsTo(false)
            .inGroup(coverageGroup)
            .done();

    /**
     * Targets whose baseline coverage is at or below this value are low-coverage targets.
     */
    public final DoubleKey lowCovCutoffKey
            = Keys.newDoubleKey(this, "low_coverage_cutoff")
            .withOptionKey("low-coverage-cutoff")
            .labelled("Low coverage cutoff")
            .describedAs("Targets with an average baseline coverage at or below this value are treated as low coverage")
            .defaultsTo(5.0)
            .minMax(0.0, true, Double.MAX_VALUE, true)
            .inGroup(coverageGroup)
            .done();

    /**
     * The range starts at 1, so a bin count of zero or less is outside it; the default is 20.
     */
    public final IntegerKey preferredNumberOfBins
            = Keys.newIntegerKey(this, "preferred_number_of_bins")
            .withOptionKey("preferred-number-of-bins")
            .labelled("Preferred number of bins")
            .describedAs("Number of coverage bins that the statistical model is fitted in")
            .defaultsTo(20)
            .minMax(1, Integer.MAX_VALUE)
            .inGroup(analysisGroup)
            .done();

    /**
     * Its lower bound is passed with false where the other double keys pass true; the default 0.05
     * lies inside the range either way.
     */
    public final DoubleKey significanceLevelKey
            = Keys.newDoubleKey(this, "significance_level")
            .withOptionKey("p-value-threshold")
            .labelled("P-value threshold")
            .describedAs("Significance level at which targets and regions are called as CNVs")
            .defaultsTo(0.05)
            .minMax(0.0, false, 1.0, true)
            .inGroup(analysisGroup)
            .done();

    /**
     * Both fold-change minimums start at 1.0 and default to 1.5; deletions are compared by
     * absolute adjusted fold change, so the same positive threshold serves both directions.
     */
    public final DoubleKey minimumFoldChangeAmplificationKey
            = Keys.newDoubleKey(this, "minimum_fold_change_amplification")
            .withOptionKey("minimum-fold-change-amplification")
            .labelled("Minimum fold change for amplifications")
            .describedAs("Amplified regions with a smaller adjusted fold change are graded as weak")
            .defaultsTo(1.5)
            .minMax(1.0, true, Double.MAX_VALUE, true)
            .inGroup(analysisGroup)
            .done();

    public final DoubleKey minimumFoldChangeDeletionKey
            = Keys.newDoubleKey(this, "minimum_fold_change_deletion")
            .withOptionKey("minimum-fold-change-deletion")
            .labelled("Minimum fold change for deletions")
            .describedAs("Deleted regions with a smaller absolute adjusted fold change are graded as weak")
            .defaultsTo(1.5)
            .minMax(1.0, true, Double.MAX_VALUE, true)
            .inGroup(analysisGroup)
            .done();

    /**
     * The default MEDIUM uses bandwidths 5, 10 and 20.
     */
    public final EnumKey<GrainingLevel> grainingLevelKey
            = Keys.newEnumKey(this, "graining_level", GrainingLevel.class)
            .withOptionKey("graining-level")
            .labelled("Graining level")
            .describedAs("How fine the region-level segmentation is")
            .defaultsTo(GrainingLevel.MEDIUM)
            .inGroup(analysisGroup)
            .done();

    /**
     * Off by default, so a single significant target does not form a region of its own.
     */
    public final BooleanKey enhanceSingleTargetSensitivity
            = Keys.newBooleanKey(this, "enhance_single_target_sensitivity")
            .withOptionKey("enhance-single-target-sensitivity")
            .labelled("Enhance single-target sensitivity")
            .describedAs("Let a single significant target form a region of its own")
            .defaultsTo(false)
            .inGroup(analysisGroup)
            .done();

    /**
     * Set by the algorithm from whether the target-level output is used.
     */
    public final BooleanKey createTargetLevelKey
            = Keys.newBooleanKey(this, "create_target_level_output")
            .withOptionKey("create-target-level-output")
            .labelled("Create target-level CNV track")
            .describedAs("Output an annotation track with all targets")
            .defaultsTo(true)
            .inGroup(outputGroup)
            .done();

    /**
     * Set by the algorithm from whether the algorithm report output is used.
     */
    public final BooleanKey createAlgoReportKey
            = Keys.newBooleanKey(this, "create_algorithm_report")
            .withOptionKey("create-algorithm-report")
            .labelled("Create algorithm report")
            .describedAs("Output a report with the models and plots of the algorithm")
            .defaultsTo(true)
            .inGroup(outputGroup)
            .done();

    /**
     * Made by AvailableThreadsParameters instead of a builder chain, but registered in the
     * container like the other keys.
     */
    public final IntegerKey availableThreadsKey = AvailableThreadsParameters.newAvailableThreadsKey(this);

    /**
     * addKeys must name every key field; a field left out is skipped by setToDefault,
     * enrichHistoryEntry, getKeyObjects and getKeys.
     */
    public CnvDetectionParameters(AlgoParameters algoParameters) {
        super(algoParameters);
        keys.addKeys(targetTrackKey, controlMappingsKey, geneTrackKey, mergeOverlappingTargets,
                ignoreNonSpecificMatches, ignoreBrokenPairs, lowCovCutoffKey, preferredNumberOfBins,
                significanceLevelKey, minimumFoldChangeAmplificationKey, minimumFoldChangeDeletionKey,
                grainingLevelKey, enhanceSingleTargetSensitivity, createTargetLevelKey, createAlgoReportKey,
                availableThreadsKey);
    }

    @Override
    public String getClassKey() {
        // A fixed string, the same for every instance and separate from the key names given to the
        // key fields.
        return "cnv_detection";
    }

    /**
     * Adds every key of this interpreter to the history entry.
     */
    public void enrichHistoryEntry(HistoryEntry entry) {
        // Only the keys registered in the constructor are written.
        keys.enrichHistoryEntry(entry);
    }

    @Override
    public final void setToDefault() {
        // Resets each registered key, e.g. the graining level to MEDIUM and the p-value threshold
        // to 0.05; final, so subclasses cannot skip keys.
        keys.setToDefault();
    }

    @Override
    public final List<Key<?>> getKeyObjects() {
        // Final like the other delegating methods, so the listed keys always match the container.
        return keys.getKeys();
    }

    @Override
    public final Set<String> getKeys() {
        // A new HashSet is returned on each call, so a caller may change it without touching the
        // container; its iteration order is not fixed.
        return new HashSet<>(keys.getKeySet());
    }
}
