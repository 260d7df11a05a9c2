/*
 * Holds the settings for a proportion-based statistical analysis of experiments and checks them
 * against the chosen input. The constructor builds six keys, puts them into display groups and
 * gathers them into one container. Resetting to defaults, listing keys and filling history entries
 * all go through that container. The custom key checker disables the reference name when all pairs
 * are compared, reports chosen values that input samples lack, and warns when matching test
 * columns already exist. It then defers to the parent checker.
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
import com.zalvevio.main.base.experiment.StatisticalAnalysisWizardWarningTools;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProportionBasedStatisticalAnalysisParameters extends AlgoParametersInterpreter {
	/**
	 * Filled at the end of the constructor and read by setToDefault, getKeyObjects, getKeys and
	 * enrichHistoryEntry, so a new key must also be listed here or it will not be reset, listed or
	 * recorded.
	 */
	private final KeyContainer keys;
	
	/**
	 * Field initializers run after super() and before the constructor body, so every group exists
	 * before the keys are placed into them. A child group must be declared after its parent
	 * because childOf reads it.
	 */
	public final ParameterGroup topGroupAnalysis = ParameterGroup.topLevel("proportional-analysis-parameters", "Analysis parameters");
	
    public final EnumKey<ProportionsStatistic> statistic;
    private final ParameterGroup propStatisticsGroup = ParameterGroup.childOf(topGroupAnalysis, "Statistic");
    public final EnumKey<Comparisons> comparisons;
    public final ParameterGroup comparisonsGroup = ParameterGroup.childOf(topGroupAnalysis, "Comparisons");
    public final StringKey referenceName;
    
	public final ParameterGroup topGroupValues = ParameterGroup.topLevel("proportional-values-parameters", "Data and p-value correction");
    public final EnumKey<SampleData> valuesToAnalyze;
    private final ParameterGroup valuesToAnalyzeGroup = ParameterGroup.childOf(topGroupValues, "Values to analyze");
    
   	public final BooleanKey bonferroniCorrected;
  	public final BooleanKey fDRCorrected;
  	public final ParameterGroup pValuesGroup = ParameterGroup.childOf(topGroupValues, "Add corrected p-values");

    /**
     * getName supplies the short text used in the overwrite warning, while toString and
     * getDescription both return the long text.
     */
    public enum ProportionsStatistic implements Named, Described {
        KAL("Kal's test", "Calculate Kal's Z-test of equal proportions in "
        		+ "the two groups compared (requires one sample per group)"), 
    	BAGGERLEY("Baggerley's test", "Calculate Baggerley's Beta-Binomial test "
    			+ "of equal proportions in the two groups compared");
        final String shortDisplayName;
        final String longDisplayName;

        ProportionsStatistic(String shortDescription, String longDescription) {
            this.shortDisplayName = shortDescription;
            this.longDisplayName = longDescription;
        }

        @Override public String toString() {
            return longDisplayName;
        }

        @Override
        public String getDescription() {
            return longDisplayName;
        }

        @Override
        public String getName() {
            return shortDisplayName;
        }
    }

    public ProportionBasedStatisticalAnalysisParameters(AlgoParameters parameters) {
        super(parameters);
        // Defaults to BAGGERLEY; KAL's own description says it needs one sample per group.
        statistic  = Keys.newEnumKey(this, "statistic", ProportionsStatistic.class).withOptionKey("statistic").labelled("Compare proportions using").describedAs("The statistical analysis will be carried out with this statistic").defaultsTo(ProportionsStatistic.BAGGERLEY).inGroup(propStatisticsGroup).done();
        comparisons  = Keys.newEnumKey(this, "comparisons", Comparisons.class).withOptionKey("comparisons").labelled("Comparisons").describedAs("Select groups to be compared").defaultsTo(Comparisons.ALLPAIRS).inGroup(comparisonsGroup).done();
        // Optional and without a default; the key checker disables it whenever comparisons is
        // ALLPAIRS.
        referenceName = Keys.newStringKey(this, "reference").withOptionKey("comparisons-reference").labelled("Reference name").describedAs("The comparison will be carried out against this reference (group name)").inGroup(comparisonsGroup).optional().done();
        
        valuesToAnalyze  = Keys.newEnumKey(this, "valuesToAnalyze", SampleData.class).withOptionKey("values-to-analyze").labelled("Values to analyze").describedAs("The analysis will be run on these expression values").defaultsTo(SampleData.ORIGINAL).inGroup(valuesToAnalyzeGroup).done();
        bonferroniCorrected = Keys.newBooleanKey(this, "bonferroniCorrected").withOptionKey("bonferroni-corrected").labelled("Bonferroni corrected").describedAs("Add Bonferroni corrected p-values to analysis. In case of one sample, test statistics and p-values are undefined.").defaultsTo(false).inGroup(pValuesGroup).done();
        fDRCorrected = Keys.newBooleanKey(this, "fDRCorrected").withOptionKey("fdr-corrected").labelled("FDR corrected").describedAs("Add FDR corrected p-values to analysis. In case of one sample, test statistics and p-values are undefined.").defaultsTo(false).inGroup(pValuesGroup).done();
        // Includes every key built above, so all six share the container's reset, listing and
        // history handling.
        keys = new KeyContainer(statistic, comparisons, referenceName, valuesToAnalyze, bonferroniCorrected, fDRCorrected);
    }
    
    @Override
    public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
        return new CachingKeyChecker(super.getAlgoParameters()) {
            // Created once per checker with the same application context; every key and check not
            // handled below falls through to it.
            private final KeyChecker superKeyChecker = ProportionBasedStatisticalAnalysisParameters.super.createKeyChecker(applicationContext);

            @Override 
            public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
                // The reference name is irrelevant when all pairs are compared
                if (key.getKey().equals(referenceName.getKey())) {
                	// Reads the current comparisons value. For example, ALLPAIRS disables the
                	// reference name whatever the parent says, while any other choice lets the
                	// parent decide. Keys are matched by their key strings, not by object
                	// identity.
                	if (ProportionBasedStatisticalAnalysisParameters.this.comparisons.get() == Comparisons.ALLPAIRS) return false;
                }
                return superKeyChecker.isEnabled(key, input, activity);
            }
            
            @Override
            public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
            	for (Key<?> key : keys) {
            		// Runs only when valuesToAnalyze is among the keys being validated and the
            		// input is known, so validating other keys alone skips this check.
            		if (key.equals(valuesToAnalyze) && input.isInputKnown()) {
            			// Declared outside the input loop, so at most one error is posted across
            			// all experiments. For example, three samples missing the chosen column
            			// still yield a single message.
            			boolean foundError = false;
            			for (ClcObject clcObject : input.getAllInput()) {
            				// Every input object must be an Experiment; any other type makes this
            				// cast throw ClassCastException.
            				Experiment experiment = (Experiment) clcObject;
                            for (ExperimentalSample sample : experiment.getSamples()) {
                            	// A sample fails when its column set lacks the column enum of the
                            	// chosen SampleData value, for example a sample without normalized
                            	// values when NORMALIZED is selected.
                            	if (!foundError && !sample.getSampleColumnEnums().contains(valuesToAnalyze.get().columnEnum)) {
                        			handler.postInvalidParameter("\"" + valuesToAnalyze.get().longDisplayName + "\" is not available in input", key);
                        			foundError = true;
                            	}
                            }
            			}
            		}
            	}
            	// Warn if the input already holds columns from the same test on the same values
            	if (input.isInputKnown()) {
                	ClcObject[] inputs = input.getAllInput();
                	// Runs whichever keys are being validated. It warns only when the input
                	// already holds the analysis matching both the chosen statistic and the chosen
                	// values. For example, KAL with NORMALIZED warns only if
                	// KALZPROPTEST_NORMALIZED is present, not KALZPROPTEST_ORIGINAL.
                	if (StatisticalAnalysisWizardWarningTools.containsStatisticalAnalysisEnum(inputs, StatisticalAnalysisEnum.KALZPROPTEST_ORIGINAL)  && statistic.get().equals(ProportionsStatistic.KAL) && valuesToAnalyze.get().equals(SampleData.ORIGINAL)     ||
                		StatisticalAnalysisWizardWarningTools.containsStatisticalAnalysisEnum(inputs, StatisticalAnalysisEnum.KALZPROPTEST_NORMALIZED) && statistic.get().equals(ProportionsStatistic.KAL) && valuesToAnalyze.get().equals(SampleData.NORMALIZED)     ||
                		StatisticalAnalysisWizardWarningTools.containsStatisticalAnalysisEnum(inputs, StatisticalAnalysisEnum.KALZPROPTEST_TRANSFORMED)  && statistic.get().equals(ProportionsStatistic.KAL) && valuesToAnalyze.get().equals(SampleData.TRANSFORMED)     ||
                		StatisticalAnalysisWizardWarningTools.containsStatisticalAnalysisEnum(inputs, StatisticalAnalysisEnum.BAGGERLEYTEST_ORIGINAL) && statistic.get().equals(ProportionsStatistic.BAGGERLEY) && valuesToAnalyze.get().equals(SampleData.ORIGINAL)     ||
                		StatisticalAnalysisWizardWarningTools.containsStatisticalAnalysisEnum(inputs, StatisticalAnalysisEnum.BAGGERLEYTEST_NORMALIZED) && statistic.get().equals(ProportionsStatistic.BAGGERLEY) && valuesToAnalyze.get().equals(SampleData.NORMALIZED) ||
                		StatisticalAnalysisWizardWarningTools.containsStatisticalAnalysisEnum(inputs, StatisticalAnalysisEnum.BAGGERLEYTEST_TRANSFORMED) && statistic.get().equals(ProportionsStatistic.BAGGERLEY) && valuesToAnalyze.get().equals(SampleData.TRANSFORMED)

                				) {
						// Attached to both the statistic and valuesToAnalyze keys, since changing
						// either one avoids the overwrite. It is a warning, not an invalid
						// parameter, so the run may still proceed.
						handler.postWarning("Existing " + statistic.get().getName() + " test columns for " + valuesToAnalyze.get().longDisplayName + " will be overwritten!",statistic,valuesToAnalyze);
                	}
            	}
                // Parent validation runs last, after this class's own messages have been posted.
                superKeyChecker.validate(keys, input, handler, activity);
            }
        };
    }

    public String getClassKey() {
        // A fixed string rather than one taken from the class, so renaming or moving this class
        // does not change the key.
        return "com.zalvevio.main.experiment.algorithms.ProportionBasedStatisticalAnalysisParameters";
    }

    @Override public final void setToDefault() {
        // Resets all six keys; the reference name has no default.
        keys.setToDefault();
    }

    @Override public final List<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    public final Set<String> getKeys() {
        // Copies into a new HashSet, so callers can change the returned set without touching the
        // container's set.
        return new HashSet<String>(keys.getKeySet());
    }

    public void enrichHistoryEntry(HistoryEntry entry) {
        // Delegates to the container, so each key listed at construction goes into the entry.
        keys.enrichHistoryEntry(entry);
    }
}
