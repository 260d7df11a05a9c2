/*
 * Declares the user-settable options for a proportion-based statistical analysis on experiments,
 * checks those options against the selected input, and stores them for use and history. The
 * constructor builds two top-level parameter groups, each with two children, and creates six keys
 * inside them. All keys are held in one KeyContainer, which handles reset to defaults, listing and
 * history entries. The checker from createKeyChecker disables the reference name while all pairs
 * are compared. It also flags values that some input sample lacks and warns when the chosen test's
 * result columns already exist, then defers to the parent checker.
 */
package com.zalvevio.main.base.algo.experiment;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.api.base.obf.ClassKeyObfuscationWorkaround;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.SampleData;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisEnum;
import com.zalvevio.main.base.experiment.ExperimentAnalysisChecker;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProportionBasedStatisticalAnalysisParameters extends AlgoParametersInterpreter {

    /**
     * Groups are only built in the constructor; keys are tied to a group through inGroup, which
     * fixes where each option is placed.
     */
    public final ParameterGroup topGroupAnalysis;
    private final ParameterGroup propStatisticsGroup;
    public final ParameterGroup comparisonsGroup;

    public final ParameterGroup topGroupValues;
    private final ParameterGroup valuesToAnalyzeGroup;
    public final ParameterGroup pValuesGroup;

    public final EnumKey<ProportionStatistic> statistic;
    public final EnumKey<ComparisonMode> comparisons;
    public final StringKey referenceName;
    public final EnumKey<SampleData> valuesToAnalyze;
    public final BooleanKey bonferroniCorrected;
    public final BooleanKey fDRCorrected;

    /**
     * Holds the six keys built below; the reset, listing and history methods all go through it, so
     * a new key must be added here too.
     */
    private final KeyContainer keys;


    /**
     * The toString method returns the long description, while getName returns the short label, so
     * string conversion of a constant gives the description text.
     */
    public enum ProportionStatistic implements Named, Described {
        KAL("Kal's test","Calculate Kal's Z-test of equal proportions in the two groups compared (requires one sample per group)"),
        BAGGERLEY("Baggerley's test","Calculate Baggerley's Beta-Binomial test of equal proportions in the two groups compared");

        final String displayName;
        final String description;

        ProportionStatistic(String displayName, String description) {
            this.displayName = displayName;
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getName() {
            return displayName;
        }
    }


    /**
     * Each key is created with this object as owner; only statistic, comparisons, valuesToAnalyze
     * and the two correction flags get defaults.
     */
    public ProportionBasedStatisticalAnalysisParameters(AlgoParameters parameters) {
        super(parameters);

        this.topGroupAnalysis = ParameterGroup.topLevel("proportional-analysis-parameters", "Analysis parameters");
        this.propStatisticsGroup = ParameterGroup.childOf(topGroupAnalysis, "Statistic");
        this.comparisonsGroup = ParameterGroup.childOf(topGroupAnalysis, "Comparisons");
        this.topGroupValues = ParameterGroup.topLevel("proportional-values-parameters", "Data and p-value correction");
        this.valuesToAnalyzeGroup = ParameterGroup.childOf(topGroupValues, "Values to analyze");
        this.pValuesGroup = ParameterGroup.childOf(topGroupValues, "Add corrected p-values");

        statistic = Keys.newEnumKey(this, "statistic", ProportionStatistic.class)
                .withOptionKey("statistic").labelled("Compare proportions using")
                .describedAs("The statistical analysis will be carried out with this statistic")
                .defaultsTo(ProportionStatistic.BAGGERLEY)
                .inGroup(propStatisticsGroup)
                .done();

        comparisons = Keys.newEnumKey(this, "comparisons", ComparisonMode.class)
                .withOptionKey("comparisons").labelled("Comparisons").describedAs("Select groups to be compared")
                .defaultsTo(ComparisonMode.ALLPAIRS).inGroup(comparisonsGroup).done();

        // Optional and without a default, so the reference can be left empty; the checker below
        // disables it while comparisons is ALLPAIRS.
        referenceName = Keys.newStringKey(this, "reference").withOptionKey("comparisons-reference").labelled("Reference name")
                .describedAs("The comparison will be carried out against this reference (group name)").inGroup(comparisonsGroup).optional().done();

        valuesToAnalyze = Keys.newEnumKey(this, "valuesToAnalyze", SampleData.class)
                .withOptionKey("values-to-analyze").labelled("Values to analyze")
                .describedAs("The analysis will be run on these expression values").defaultsTo(SampleData.ORIGINAL)
                .inGroup(valuesToAnalyzeGroup).done();

        // Both correction flags default to false, so corrected p-values are added only when asked
        // for.
        bonferroniCorrected = Keys.newBooleanKey(this, "bonferroniCorrected").withOptionKey("bonferroni-corrected").labelled("Bonferroni corrected")
                .describedAs("Add Bonferroni corrected p-values to analysis. In case of one sample, test statistics and p-values are undefined.")
                .defaultsTo(false).inGroup(pValuesGroup).done();

        fDRCorrected = Keys.newBooleanKey(this, "fDRCorrected").withOptionKey("fdr-corrected").labelled("FDR corrected")
                .describedAs("Add FDR corrected p-values to analysis. In case of one sample, test statistics and p-values are undefined.")
                .defaultsTo(false).inGroup(pValuesGroup).done();



        // Must run after every key above is assigned, since the container receives the key objects
        // themselves.
        keys = new KeyContainer(statistic, comparisons, referenceName, valuesToAnalyze, bonferroniCorrected, fDRCorrected);
    }

    @Override
    public KeyChecker createKeyChecker(ApplicationContext applicationContext) {
        // The anonymous checker reads the current values of comparisons, statistic and
        // valuesToAnalyze at check time, so its results follow later changes to those keys.
        return new CachingKeyChecker(super.getAlgoParameters()) {

            // The qualified super call runs the parent's createKeyChecker rather than this
            // override, which avoids endless recursion. It gives one base checker per created
            // checker.
            private final KeyChecker baseKeyChecker = ProportionBasedStatisticalAnalysisParameters.super.createKeyChecker(applicationContext);

            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection inputSelection, Activity job) throws InterruptedException {
                // Keys are matched by their key string. Example: with comparisons set to ALLPAIRS
                // the reference name key reports disabled; with any other mode it falls through to
                // the base checker.
                if ((key.getKey().equals(referenceName.getKey()) && comparisons.get() == ComparisonMode.ALLPAIRS)) {
                    return false;
                }
                return baseKeyChecker.isEnabled(key, inputSelection, job);
            }

            // Runs its own checks first and the base checker's validate last, so messages from
            // both reach the same handler.
            @Override
            public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection inputSelection, ParameterValidationHandler handler, Activity job) throws InterruptedException {

                for (Key key : keys) {
                    // Sample checks run only when valuesToAnalyze is among the keys being
                    // validated and the input is known.
                    if (key.equals(valuesToAnalyze) && inputSelection.isInputKnown()) {
                        // The flag is reset for each key checked and is shared by all experiments,
                        // so at most one invalid-parameter message is posted per validation.
                        boolean missingSample = false;
                        for (ClcObject obj : inputSelection.getAllInput()) {
                            // Every input object is cast to Experiment, so this checker assumes
                            // the input holds only experiments.
                            Experiment exp = (Experiment) obj;
                            for (ExperimentalSample sample : exp.getSamples()) {
                                // A sample is lacking when its column enums do not include the
                                // column enum of the chosen SampleData value. Example: if one
                                // sample has no column for the chosen values, the message names
                                // that value's long display name.
                                if (!missingSample && !sample.getSampleColumnEnums().contains(valuesToAnalyze.get().columnEnum)) {
                                    handler.postInvalidParameter("\"" + valuesToAnalyze.get().longDisplayName + "\" is not available in input", key);
                                    missingSample = true;
                                }
                            }
                        }
                    }
                }

                // Warn when the input already holds results of the chosen test on the chosen values
                if (inputSelection.isInputKnown()) {
                    ClcObject[] in = inputSelection.getAllInput();
                    // Each of the six clauses pairs one stored analysis type with one statistic
                    // and value combination. Example: BAGGERLEY with NORMALIZED warns only if some
                    // input already contains BAGGERLEYTEST_NORMALIZED.
                    if (
                            (ExperimentAnalysisChecker.containsAnalysis(in, StatisticalAnalysisEnum.KALZPROPTEST_ORIGINAL) && statistic.get().equals(ProportionStatistic.KAL) && valuesToAnalyze.get().equals(SampleData.ORIGINAL)) ||
                                    (ExperimentAnalysisChecker.containsAnalysis(in, StatisticalAnalysisEnum.KALZPROPTEST_NORMALIZED) && statistic.get().equals(ProportionStatistic.KAL) && valuesToAnalyze.get().equals(SampleData.NORMALIZED)) ||
                                    (ExperimentAnalysisChecker.containsAnalysis(in, StatisticalAnalysisEnum.KALZPROPTEST_TRANSFORMED) && statistic.get().equals(ProportionStatistic.KAL) && valuesToAnalyze.get().equals(SampleData.TRANSFORMED)) ||
                                    (ExperimentAnalysisChecker.containsAnalysis(in, StatisticalAnalysisEnum.BAGGERLEYTEST_ORIGINAL) && statistic.get().equals(ProportionStatistic.BAGGERLEY) && valuesToAnalyze.get().equals(SampleData.ORIGINAL)) ||
                                    (ExperimentAnalysisChecker.containsAnalysis(in, StatisticalAnalysisEnum.BAGGERLEYTEST_NORMALIZED) && statistic.get().equals(ProportionStatistic.BAGGERLEY) && valuesToAnalyze.get().equals(SampleData.NORMALIZED)) ||
                                    (ExperimentAnalysisChecker.containsAnalysis(in, StatisticalAnalysisEnum.BAGGERLEYTEST_TRANSFORMED) && statistic.get().equals(ProportionStatistic.BAGGERLEY) && valuesToAnalyze.get().equals(SampleData.TRANSFORMED))) {
                        // A warning, not an invalid parameter, so the run can still go ahead; it
                        // is attached to both the statistic and valuesToAnalyze keys.
                        handler.postWarning("Existing " + statistic.get().getName() + " test columns for " + valuesToAnalyze.get().longDisplayName + " will be overwritten!", statistic, valuesToAnalyze);
                    }
                }
                baseKeyChecker.validate(keys, inputSelection, handler, job);
            }
        };

    }

    public String getClassKey() {
        // Returns the fixed class key string after passing it through the helper's replace call.
        return ClassKeyObfuscationWorkaround.replace("com_zalvevio_main_experiment_algorithms_ProportionBasedStatisticalAnalysisParameters");
    }

    /**
     * Final, so subclasses cannot bypass the container's defaults.
     */
    @Override
    public final void setToDefault() {
        keys.setToDefault();
    }

    @Override
    public final List<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    /**
     * Returns a new HashSet built from the container's key names, so callers may change it without
     * affecting the container.
     */
    public final Set<String> getKeys() {
        return new HashSet<String>(keys.getKeySet());
    }

    /**
     * Adds the current key values to the given history entry through the container.
     */
    public void enrichHistoryEntry(HistoryEntry hEntry) {
        keys.enrichHistoryEntry(hEntry);
    }


}
