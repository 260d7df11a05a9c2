/*
 * Defines the user-facing settings for an edgeR-style analysis. These are a count cutoff and a
 * tagwise switch for dispersion estimation, the exact-test comparison mode with an optional
 * reference group name, and two corrected p-value switches. Each key is built against this object
 * and placed in a ParameterGroup. The constructor then collects all six keys into one
 * KeyContainer, which backs defaults, key listing and history. The custom key checker links keys
 * together: the reference name is disabled while all pairs are compared, and the tagwise setting
 * warns before existing test columns of the same kind are overwritten.
 */
package com.zalvevio.main.base.algo.experiment;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisEnum;
import com.zalvevio.main.base.experiment.ExperimentAnalysisChecker;

import java.util.Collection;
import java.util.Set;

public class EdgeRParameters extends AlgoParametersInterpreter {

    /**
     * Assigned in the constructor, after Java has run every field initializer, so all six keys
     * already exist when the container is built.
     */
    private final KeyContainer keys;

    public EdgeRParameters(AlgoParameters algoParameters) {
        super(algoParameters);
        keys = new KeyContainer(lowSumFilter, tagwise, comparisons, exactTestReferenceName, bonferroniCorrected, fDRCorrected);
    }

    /**
     * Groups must stay above the keys, because initializers run in textual order and each key's
     * inGroup call reads its group field; moved below the keys, that field would still be null.
     */
    public final ParameterGroup topGroupDispersion = ParameterGroup.topLevel("edge-dispersion-parameters", "Dispersion estimation parameters");
    public final ParameterGroup commonDispGroup = ParameterGroup.childOf(topGroupDispersion, "Common dispersion");
    public final ParameterGroup tagwiseDispGroup = ParameterGroup.childOf(topGroupDispersion, "Tagwise dispersions");
    public final ParameterGroup topGroupExactTest = ParameterGroup.topLevel("edge-exacttest-parameters", "Exact test parameters");
    public final ParameterGroup exactTestComparisonsGroup = ParameterGroup.childOf(topGroupExactTest, "Exact test comparisons");
    public final ParameterGroup pValuesGroup = ParameterGroup.childOf(topGroupExactTest, "Add corrected p-values");


    final public DoubleKey lowSumFilter = Keys.newDoubleKey(this, "totalCountFilter")
            .withOptionKey("edge-total-count-filter")
            .labelled("Total count filter cutoff")
            .describedAs("Only tags with total sum of counts above this value are used in the estimation of the common dispersion.")
            .defaultsTo(5.)
            .inGroup(commonDispGroup).done();

    final public BooleanKey tagwise = Keys.newBooleanKey(this, "tagwise")
            .withOptionKey("edge-tagwise-estimation")
            .labelled("Estimate tagwise dispersions")
            .describedAs("If checked, tagwise dispersions will also be estimated, as well as the common dispersion parameter")
            .defaultsTo(true)
            .inGroup(tagwiseDispGroup).done();

    final public EnumKey<ComparisonMode> comparisons = Keys.newEnumKey(this, "edgeRComparisons", ComparisonMode.class)
            .withOptionKey("edge-comparisons")
            .labelled("Comparisons")
            .describedAs("Select groups to be compared")
            .defaultsTo(ComparisonMode.ALLPAIRS)
            .inGroup(exactTestComparisonsGroup).done();

    /**
     * Optional and without a default; it only takes part when comparisons is not ALLPAIRS, both in
     * the key checker and in enrichHistoryEntry.
     */
    public final StringKey exactTestReferenceName = Keys.newStringKey(this, "exactTestReferenceName")
            .withOptionKey("edge-comparisons-reference")
            .labelled("Reference name")
            .describedAs("The comparison will be carried out against this reference (group name)")
            .inGroup(exactTestComparisonsGroup).optional().done();

    final public BooleanKey bonferroniCorrected = Keys.newBooleanKey(this, "bonferroniCorrected")
            .withOptionKey("edge-bonferroni-corrected")
            .labelled("Bonferroni corrected")
            .describedAs("Add Bonferroni corrected p-values to analysis. In case of one sample, test statistics and p-values are undefined.")
            .defaultsTo(false)
            .inGroup(pValuesGroup).done();

    final public BooleanKey fDRCorrected = Keys.newBooleanKey(this, "fDRCorrected")
            .withOptionKey("edge-fdr-corrected")
            .labelled("FDR corrected")
            .describedAs("Add FDR corrected p-values to analysis. In case of one sample, test statistics and p-values are undefined.")
            .defaultsTo(false)
            .inGroup(pValuesGroup).done();


    @Override
    public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
        // The default checker from the superclass is created once per checker instance, and both
        // overrides fall back to it for every case they do not handle.
        return new CachingKeyChecker(getAlgoParameters()) {
            private final KeyChecker defaultKeyChecker = EdgeRParameters.super.createKeyChecker(applicationContext);

            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection algoInputSelection, Activity activity) throws InterruptedException {
                // Matches by key string. With comparisons at its default ALLPAIRS, the reference
                // name is disabled; any other mode leaves the decision to the default checker.
                if (key.getKey().equals(exactTestReferenceName.getKey()) && (comparisons.get()).equals(ComparisonMode.ALLPAIRS)) {
                    return false;
                } else {
                    return defaultKeyChecker.isEnabled(key, algoInputSelection, activity);
                }
            }

            @Override
            public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection algoInputSelection, ParameterValidationHandler validationHandler, Activity owner) throws InterruptedException {
                // Here keys is the method parameter, which hides the outer container. If tagwise
                // is not among the keys being validated, nothing runs, not even default
                // validation.
                if (!keys.contains(tagwise)) {
                    return;
                }
                // The overwrite check needs the actual input objects, so it is skipped until input
                // is known; default validation below still runs.
                if (algoInputSelection.isInputKnown()) {
                    ClcObject[] allInput = algoInputSelection.getAllInput();
                    // Warns only when the run would replace its own kind of result. That happens
                    // for input with common-dispersion test columns and tagwise off, or input with
                    // tagwise test columns and tagwise on. For example, common-only input with
                    // tagwise on gets no warning.
                    if (ExperimentAnalysisChecker.containsAnalysis(allInput, StatisticalAnalysisEnum.EDGE_TEST_COMMON) && tagwise.get().equals(false)) {
                        validationHandler.postWarning("Existing test columns for EDGE test based on " + ((tagwise.get()) ? "tagwise dispersions" : "common dispersions") + " will be overwritten!", tagwise);
                    } else if (ExperimentAnalysisChecker.containsAnalysis(allInput, StatisticalAnalysisEnum.EDGE_TEST_TAGWISE) && tagwise.get().equals(true)) {
                        validationHandler.postWarning("Existing test columns for EDGE test based on " + ((tagwise.get()) ? "tagwise dispersions" : "common dispersions") + " will be overwritten!", tagwise);
                    }
                }
                // Default validation runs for every key passed in, whether or not a warning was
                // posted.
                defaultKeyChecker.validate(keys, algoInputSelection, validationHandler, owner);
            }
        };
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    public void enrichHistoryEntry(final HistoryEntry entry) {
        // In all-pairs mode the reference name plays no part, so a temporary container of the
        // other five keys is written to the entry instead of the full six.
        if ((comparisons.get()).equals(ComparisonMode.ALLPAIRS)) {
            final KeyContainer noRefContainer = new KeyContainer(lowSumFilter, tagwise, comparisons, bonferroniCorrected, fDRCorrected);
            noRefContainer.enrichHistoryEntry(entry);
        } else {
            keys.enrichHistoryEntry(entry);
        }
    }


    /**
     * A literal equal to this class's qualified name, so it does not follow the class if it is
     * renamed or moved.
     */
    public String getClassKey() {
        return "com.zalvevio.main.base.algo.experiment.EdgeRParameters";
    }

    /**
     * getName returns the short label, while toString and getDescription both return the
     * description. For example, TMM is named "TMM" but prints as "Trimmed Mean of M values".
     */
    public enum NormalizationMethod implements Named, Described {
        TMM("TMM", "Trimmed Mean of M values"),
        NONE("None", "Do not normalize the data");

        final String label;
        final String description;

        NormalizationMethod(String label, String description) {
            this.label = label;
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
            return label;
        }
    }

    /**
     * Uses the same label/description split as NormalizationMethod: NONE is named "None" but
     * prints as the full sentence about SAGE data.
     */
    public enum DispersionTrend implements Named, Described {
        MOVING("Moving average", "Moving average trend"),
        NONE("None", "No abundance-dispersion trend. Useful for e.g. SAGE data.");

        final String label;
        final String description;

        DispersionTrend(String label, String description) {
            this.label = label;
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
            return label;
        }
    }
}
