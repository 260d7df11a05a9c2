/*
 * Defines the settings for a T-test or ANOVA run on experiment sample values: which statistic to
 * use, t-test variance and comparison options, an optional reference group, pairing, which stored
 * values to analyze, and whether to add Bonferroni or FDR corrected p-values. Each setting is a
 * key, and the keys are placed in two top-level parameter groups with nested child groups. A
 * custom key checker disables the t-test-only keys when ANOVA is chosen. It also reports an
 * invalid parameter when the chosen values are missing from the input samples, and warns when an
 * existing analysis of the same kind and values would be replaced. A KeyContainer holding all
 * eight keys backs defaulting, key listing and history entries.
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

public class GaussianStatisticalAnalysisParameters extends AlgoParametersInterpreter {

    /**
     * Assigned in the constructor body. The key field initializers have already run by then, so
     * the container receives fully built keys.
     */
    private final KeyContainer keys;
    /**
     * Two top-level groups, analysis and values, each with child groups; the keys below pick their
     * group through inGroup.
     */
    public final ParameterGroup topGroupAnalysis = ParameterGroup.topLevel("gaussian-analysis-parameters", "Analysis parameters");
    private final ParameterGroup statisticGroup = ParameterGroup.childOf(topGroupAnalysis, "Statistic");
    public final ParameterGroup pairingGroup = ParameterGroup.childOf(topGroupAnalysis, "Pairing");
    public final ParameterGroup tTestSpecificGroup = ParameterGroup.childOf(topGroupAnalysis, "T-test specific parameters");
    public final ParameterGroup topGroupValues = ParameterGroup.topLevel("gaussian-values-parameters", "Value parameters");
    private final ParameterGroup valuesToAnalyzeGroup = ParameterGroup.childOf(topGroupValues, "Values to analyze");
    public final ParameterGroup pValuesGroup = ParameterGroup.childOf(topGroupValues, "Add corrected p-values");

    /**
     * Defaults to TTEST. Choosing ANOVA makes the key checker disable variances, comparisons and
     * referenceName.
     */
    public final EnumKey<Statistic> statistic = Keys.newEnumKey(this, "statistic", Statistic.class)
            .withOptionKey("statistic")
            .labelled("Choose statistic")
            .describedAs("The statistical analysis will be carried out with this statistic")
            .defaultsTo(Statistic.TTEST)
            .inGroup(statisticGroup)
            .done();

    public final EnumKey<Variances> variances = Keys.newEnumKey(this, "tTestVariances", Variances.class)
            .withOptionKey("ttest-variances")
            .labelled("Variances")
            .describedAs("Set whether the test should be carried out under the assumption " +
                    "that the variances in the groups are equal or not. Note: In case of only one sample per group, " +
                    "all variances are zero")
            .defaultsTo(Variances.HOMOGENEOUS)
            .inGroup(tTestSpecificGroup)
            .done();

    public final EnumKey<ComparisonMode> comparisons = Keys.newEnumKey(this, "tTestComparisons", ComparisonMode.class)
            .withOptionKey("ttest-comparisons")
            .labelled("Comparisons")
            .describedAs("Select groups to be compared")
            .defaultsTo(ComparisonMode.ALLPAIRS)
            .inGroup(tTestSpecificGroup)
            .done();

    /**
     * Optional and has no default. It is only enabled while the statistic is not ANOVA and
     * comparisons is not ALLPAIRS.
     */
    public final StringKey referenceName = Keys.newStringKey(this, "reference")
            .withOptionKey("ttest-comparisons-reference")
            .labelled("Reference name")
            .describedAs("The comparison will be carried out against this reference (group name)")
            .inGroup(tTestSpecificGroup)
            .optional()
            .done();

    public final BooleanKey pairing = Keys.newBooleanKey(this, "usePairing")
            .withOptionKey("use-pairing")
            .labelled("Use pairing")
            .describedAs("The pairing will be used to carry out paired or repeated measures versions of the tests." +
                    " Samples in the experiment must be marked as pairs when setting up the experiment")
            .defaultsTo(false)
            .inGroup(pairingGroup)
            .done();

    /**
     * The columnEnum of the chosen value is matched against each input sample's column enums
     * during validation.
     */
    public final EnumKey<SampleData> valuesToAnalyze = Keys.newEnumKey(this, "valuesToAnalyze", SampleData.class)
            .withOptionKey("values-to-analyze")
            .labelled("Values to analyze")
            .describedAs("The analysis will be run on these expression values")
            .defaultsTo(SampleData.ORIGINAL)
            .inGroup(valuesToAnalyzeGroup)
            .done();

    public final BooleanKey bonferroniCorrected = Keys.newBooleanKey(this, "bonferroniCorrected")
            .withOptionKey("bonferroni-corrected")
            .labelled("Bonferroni corrected")
            .describedAs("Add Bonferroni corrected p-values to analysis. In case of one sample, test statistics and p-values are undefined.")
            .defaultsTo(false)
            .inGroup(pValuesGroup)
            .done();

    public final BooleanKey fDRCorrected = Keys.newBooleanKey(this, "fDRCorrected")
            .withOptionKey("fdr-corrected")
            .labelled("FDR corrected")
            .describedAs("Add FDR corrected p-values to analysis. In case of one sample, test statistics and p-values are undefined.")
            .defaultsTo(false)
            .inGroup(pValuesGroup)
            .done();

    /**
     * The parent receives the raw parameters first; the keys then read and write their values
     * through this interpreter.
     */
    public GaussianStatisticalAnalysisParameters(AlgoParameters parameters) {
        super(parameters);
        keys = new KeyContainer(
                statistic,
                variances,
                comparisons,
                referenceName,
                pairing,
                valuesToAnalyze,
                bonferroniCorrected,
                fDRCorrected);
    }

    @Override
    public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
        // Wraps the parent's checker: the overrides below add rules for this algorithm and then
        // hand every call on to it.
        return new CachingKeyChecker(super.getAlgoParameters()) {

            // Qualified super reaches the parent's createKeyChecker rather than this override,
            // which would otherwise recurse and build checkers without end.
            private final KeyChecker delegate = GaussianStatisticalAnalysisParameters.super.createKeyChecker(applicationContext);

            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
                // T-test specific keys are disabled for ANOVA; otherwise the default checker decides
                if (key.getKey().equals(variances.getKey())) {
                    if (statistic.get() == Statistic.ANOVA) {
                        return false;
                    }
                } else if (key.getKey().equals(comparisons.getKey())) {
                    if (statistic.get() == Statistic.ANOVA) {
                        return false;
                    }
                } else if (key.getKey().equals(referenceName.getKey())) {
                    // For example, with T-test and ALLPAIRS the reference is disabled, since no
                    // single group is compared against; with ANOVA it is disabled whatever the
                    // comparison mode is.
                    if (statistic.get() == Statistic.ANOVA
                            || comparisons.get() == ComparisonMode.ALLPAIRS) {
                        return false;
                    }
                }
                // Keys not disabled above still go to the parent checker, which may disable them
                // for its own reasons.
                return delegate.isEnabled(key, input, activity);
            }

            @Override
            public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
                // validate the requested input values
                for (Key<?> key : keys) {
                    // This check runs only when the input is known, because the samples are needed
                    // to see which columns exist.
                    if (key.equals(valuesToAnalyze)
                            && input.isInputKnown()) {
                        // The flag limits this to one invalid-parameter message per validate call,
                        // even when many samples across several experiments lack the column. The
                        // loops still visit every sample.
                        boolean foundMissingInput = false;
                        for (ClcObject clcObject : input.getAllInput()) {
                            // Each input object is cast to Experiment, so the input is expected to
                            // consist only of experiments.
                            for (ExperimentalSample sample : ((Experiment) clcObject).getSamples()) {
                                if (!foundMissingInput
                                        && !sample.getSampleColumnEnums().contains(valuesToAnalyze.get().columnEnum)) {
                                    handler.postInvalidParameter("\"" + valuesToAnalyze.get().longDisplayName + "\" is not available in input", key);
                                    foundMissingInput = true;
                                }
                            }
                        }
                    }
                }

                // warn when an existing analysis of the same kind would be replaced
                if (input.isInputKnown()) {
                    // The six branches pair each stored analysis kind with one statistic and value
                    // choice. For example, if the input already holds TTEST_NORMALIZED and the
                    // user picks T-test on normalized values, a warning is posted on both keys. It
                    // is a warning only, so the run is not blocked.
                    ClcObject[] allInput = input.getAllInput();
                    if ((ExperimentAnalysisChecker.containsAnalysis(allInput, StatisticalAnalysisEnum.TTEST_ORIGINAL)
                            && statistic.get().equals(Statistic.TTEST)
                            && valuesToAnalyze.get().equals(SampleData.ORIGINAL))
                            || (ExperimentAnalysisChecker.containsAnalysis(allInput, StatisticalAnalysisEnum.TTEST_NORMALIZED)
                            && statistic.get().equals(Statistic.TTEST)
                            && valuesToAnalyze.get().equals(SampleData.NORMALIZED))
                            || (ExperimentAnalysisChecker.containsAnalysis(allInput, StatisticalAnalysisEnum.TTEST_TRANSFORMED)
                            && statistic.get().equals(Statistic.TTEST)
                            && valuesToAnalyze.get().equals(SampleData.TRANSFORMED))
                            || (ExperimentAnalysisChecker.containsAnalysis(allInput, StatisticalAnalysisEnum.ANOVA_ORIGINAL)
                            && statistic.get().equals(Statistic.ANOVA)
                            && valuesToAnalyze.get().equals(SampleData.ORIGINAL))
                            || (ExperimentAnalysisChecker.containsAnalysis(allInput, StatisticalAnalysisEnum.ANOVA_NORMALIZED)
                            && statistic.get().equals(Statistic.ANOVA)
                            && valuesToAnalyze.get().equals(SampleData.NORMALIZED))
                            || (ExperimentAnalysisChecker.containsAnalysis(allInput, StatisticalAnalysisEnum.ANOVA_TRANSFORMED)
                            && statistic.get().equals(Statistic.ANOVA)
                            && valuesToAnalyze.get().equals(SampleData.TRANSFORMED))) {
                        // Uses Statistic.getName, the short label, so the message reads like
                        // "Existing T-test test columns for ...".
                        handler.postWarning("Existing " + statistic.get().getName() + " test columns for "
                                + valuesToAnalyze.get().longDisplayName + " will be overwritten!", statistic, valuesToAnalyze);
                    }
                }

                // The parent's validation runs last on the same keys, after the checks for this
                // algorithm have posted their messages.
                delegate.validate(keys, input, handler, activity);
            }
        };
    }

    public String getClassKey() {
        return ClassKeyObfuscationWorkaround.replace("com_zalvevio_main_experiment_algorithms_GaussianStatisticalAnalysisParameters");
    }

    @Override
    public final void setToDefault() {
        // Resets all eight keys in the container to their defaults; referenceName has no default
        // of its own.
        this.keys.setToDefault();
    }

    @Override
    public final List<Key<?>> getKeyObjects() {
        // Order follows the constructor's KeyContainer arguments, starting with statistic and
        // ending with fDRCorrected.
        return this.keys.getKeys();
    }

    public final Set<String> getKeys() {
        // Builds a new HashSet, so callers can change the result without touching the container's
        // key set.
        return new HashSet(this.keys.getKeySet());
    }

    public void enrichHistoryEntry(HistoryEntry entry) {
        // Records the current value of every contained key in the history entry.
        this.keys.enrichHistoryEntry(entry);
    }

    /**
     * Chosen through the variances key; only enabled for the T-test.
     */
    public enum Variances implements Named, Described {
        HOMOGENEOUS("Homogeneous", "The variances of the groups are assumed to be equal"),
        INHOMOGENEOUS("Inhomogeneous", "The variances of the groups are not assumed to be equal");
        final String label;
        final String description;

        private Variances(String labelText, String descriptionText) {
            label = labelText;
            description = descriptionText;
        }

        /**
         * Returns the long description, not the label, so text built from toString shows the full
         * sentence, while getName gives the short label.
         */
        public String toString() {
            return description;
        }

        public String getDescription() {
            return description;
        }

        public String getName() {
            return label;
        }
    }

    /**
     * TTEST is the default; ANOVA switches off the t-test-only keys in the key checker.
     */
    public enum Statistic implements Named, Described {
        TTEST("T-test", "Carries out a T-test for equal group means. Note: With one sample per group, tests cannot be performed. Thus only differences will be calculated."),
        ANOVA("ANOVA", "An analysis of variance (ANOVA) based test for equal group means will be carried out");
        final String label;
        final String description;

        private Statistic(String labelText, String descriptionText) {
            label = labelText;
            description = descriptionText;
        }

        public String toString() {
            return description;
        }

        public String getDescription() {
            return description;
        }

        public String getName() {
            return label;
        }
    }


}
