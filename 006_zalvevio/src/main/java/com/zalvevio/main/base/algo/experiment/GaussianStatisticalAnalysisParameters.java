/*
 * Defines the user-set parameters for a Gaussian statistical analysis of experiments: the
 * statistic, t-test variances and comparisons, a reference group, pairing, which sample values to
 * analyze and corrected p-values. These are arranged in two top-level groups with child groups.
 * The constructor gathers all eight keys into one container, which then backs resetting to
 * defaults, listing the keys and recording history. createKeyChecker wraps the inherited checker.
 * It disables keys that do not apply to the current choices, reports values missing from the input
 * samples, and warns about test columns that would be overwritten.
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

/**
 * Parameter definitions for Gaussian statistical analysis algorithms
 */
public class GaussianStatisticalAnalysisParameters extends AlgoParametersInterpreter {

	/**
	 * Filled in the constructor, after every key field initializer has run, so the keys it holds
	 * are already built. setToDefault, getKeyObjects, getKeys and enrichHistoryEntry all delegate
	 * here, so a new key must also be passed to this container.
	 */
	private final KeyContainer keys;

	//==============================================================================================
	// GROUPS
	//==============================================================================================

	public final ParameterGroup topGroupAnalysis = ParameterGroup.topLevel("gaussian-analysis-parameters", "Analysis parameters");
	/**
	 * Holds only the statistic key.
	 */
	private final ParameterGroup statisticGroup = ParameterGroup.childOf(topGroupAnalysis, "Statistic");
	public final ParameterGroup pairingGroup = ParameterGroup.childOf(topGroupAnalysis, "Pairing");
	/**
	 * Holds variances, comparisons and referenceName, the three keys the key checker disables
	 * together when ANOVA is chosen.
	 */
	public final ParameterGroup tTestSpecificGroup = ParameterGroup.childOf(topGroupAnalysis, "T-test specific parameters");

	/**
	 * Second top-level group, kept apart from the analysis group above.
	 */
	public final ParameterGroup topGroupValues = ParameterGroup.topLevel("gaussian-values-parameters", "Value parameters");
	private final ParameterGroup valuesToAnalyzeGroup = ParameterGroup.childOf(topGroupValues, "Values to analyze");
	/**
	 * Both correction flags default to false, so corrected p-values are added only when chosen.
	 */
	public final ParameterGroup pValuesGroup = ParameterGroup.childOf(topGroupValues, "Add corrected p-values");

	//==============================================================================================
	// Enums for different key types
	//==============================================================================================

	public static enum Statistic implements Named, Described {
		TTEST(
			"T-test",
			"Carries out a T-test for equal group means. Note: " +
			"With one sample per group, tests cannot be performed. " +
			"Thus only differences will be calculated."
		),
		ANOVA(
			"ANOVA",
			"An analysis of variance (ANOVA) based test for equal group " +
			"means will be carried out"
		);

		/**
		 * getName returns the short text, while toString and getDescription both return the long
		 * sentence.
		 */
		final String shortDisplayName;
		final String longDisplayName;

		Statistic(String shortDescription, String longDescription) {
			this.shortDisplayName = shortDescription;
			this.longDisplayName = longDescription;
		}
		@Override
		public String toString() {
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

	public static enum Variances implements Named, Described {
		HOMOGENEOUS(
			"Homogeneous",
			"The variances of the groups are assumed to be equal"
		),
		INHOMOGENEOUS(
			"Inhomogeneous",
			"The variances of the groups are not assumed to be equal"
		);

		/**
		 * As in Statistic, the short text is the name and the long text serves as both description
		 * and toString.
		 */
		final String shortDisplayName;
		final String longDisplayName;

		Variances(String shortDescription, String longDescription) {
			this.shortDisplayName = shortDescription;
			this.longDisplayName = longDescription;
		}
		@Override
		public String toString() {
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

	//==============================================================================================
	// KEYS
	//==============================================================================================

	public final EnumKey<Statistic> statistic = Keys.newEnumKey(this, "statistic", Statistic.class)
		.withOptionKey("statistic")
		.labelled("Choose statistic")
		.describedAs("The statistical analysis will be carried out with this statistic")
		.defaultsTo(Statistic.TTEST)
		.inGroup(statisticGroup)
		.done();

	/**
	 * The internal key name and the option key differ in spelling; each is fixed separately and
	 * both must stay as they are.
	 */
	public final EnumKey<Variances> variances = Keys.newEnumKey(this, "tTestVariances", Variances.class)
		.withOptionKey("ttest-variances")
		.labelled("Variances")
		.describedAs("Set whether the test should be carried out under the assumption that the variances in the groups are equal or not. Note: In case of only one sample per group, all variances are zero")
		.defaultsTo(Variances.HOMOGENEOUS)
		.inGroup(tTestSpecificGroup)
		.done();

	public final EnumKey<Comparisons> comparisons = Keys.newEnumKey(this, "tTestComparisons", Comparisons.class)
		.withOptionKey("ttest-comparisons")
		.labelled("Comparisons")
		.describedAs("Select groups to be compared")
		.defaultsTo(Comparisons.ALLPAIRS)
		.inGroup(tTestSpecificGroup)
		.done();

	/**
	 * Has no default and is optional; the checker disables it under ANOVA and also when
	 * comparisons is ALLPAIRS.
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
		.describedAs("The pairing will be used to carry out paired or repeated measures versions of the tests. Samples in the experiment must be marked as pairs when setting up the experiment")
		.defaultsTo(false)
		.inGroup(pairingGroup)
		.done();

	/**
	 * The chosen constant's columnEnum is checked against each input sample's columns in validate.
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

	//==============================================================================================
	// Parameter methods
	//==============================================================================================

	public GaussianStatisticalAnalysisParameters(AlgoParameters ap) {
		super(ap);
		// All eight key fields are passed here.
		keys = new KeyContainer(statistic,variances,comparisons,referenceName,pairing,valuesToAnalyze,
			bonferroniCorrected,fDRCorrected);
	}

    @Override
	public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
		// A new checker, and with it a new inherited checker, is built on each call; the one built
		// here captures applicationContext.
		return new CachingKeyChecker(super.getAlgoParameters()) {

			final private KeyChecker superKeyChecker = GaussianStatisticalAnalysisParameters.super.createKeyChecker(applicationContext);

			@Override
			public boolean isEnabled(Key<?> key, AlgoInputSelection algoInputSelection, Activity activity) throws InterruptedException {
				// Keys are matched by their key strings. The ANOVA test comes first, so under
				// ANOVA the reference name is disabled whatever comparisons holds. Example:
				// statistic TTEST, comparisons ALLPAIRS and key referenceName skip this branch and
				// are disabled by the next one.
				if ((key.getKey().equals(variances.getKey()) ||
				 	key.getKey().equals(comparisons.getKey()) ||
				 	key.getKey().equals(referenceName.getKey())) &&
					statistic.get() == Statistic.ANOVA) {
					return false;
				} else if (key.getKey().equals(referenceName.getKey()) &&
					comparisons.get() == Comparisons.ALLPAIRS) {
					return false;
				} else {
					// All other keys, and these keys when no rule above applies, are left to the
					// inherited checker.
					return superKeyChecker.isEnabled(key, algoInputSelection, activity);
				}
			}

			@Override
			public void validate(Collection<? extends Key<?>> collection, AlgoInputSelection algoInputSelection, ParameterValidationHandler parameterValidationHandler, Activity activity) throws InterruptedException {
				// Only the valuesToAnalyze key triggers the availability check, and only when the
				// input is known.
				for (Key<?> key : collection) {
					if (key.equals(valuesToAnalyze) && algoInputSelection.isInputKnown()) {
						boolean foundError = false;
						for (ClcObject clcObject : algoInputSelection.getAllInput()) {
							// Every input object must be an Experiment, or this cast throws
							// ClassCastException.
							Experiment experiment = (Experiment) clcObject;
							for (ExperimentalSample sample : experiment.getSamples()) {
								// foundError stops further messages once one sample lacks the
								// column. At most one error is posted for the key, even when many
								// samples across several experiments lack it.
								if (!foundError && !sample.getSampleColumnEnums().contains(valuesToAnalyze.get().columnEnum)) {
									parameterValidationHandler.postInvalidParameter("\"" + valuesToAnalyze.get().longDisplayName + "\" is not available in input", key);
									foundError = true;
								}
							}
						}
					}
				}

				// Runs on every validation with known input, whichever keys are in the collection.
				if (algoInputSelection.isInputKnown()) {
					final ClcObject[] input = algoInputSelection.getAllInput();
					// Each of the six cases pairs one statistic with one value type. Example:
					// TTEST with NORMALIZED warns only if the input already contains
					// TTEST_NORMALIZED results. ANOVA with NORMALIZED ignores TTEST results.
					if ((StatisticalAnalysisWizardWarningTools.containsStatisticalAnalysisEnum(input, StatisticalAnalysisEnum.TTEST_ORIGINAL) && statistic.get().equals(Statistic.TTEST) && valuesToAnalyze.get().equals(SampleData.ORIGINAL)) ||
						(StatisticalAnalysisWizardWarningTools.containsStatisticalAnalysisEnum(input, StatisticalAnalysisEnum.TTEST_NORMALIZED) && statistic.get().equals(Statistic.TTEST) && valuesToAnalyze.get().equals(SampleData.NORMALIZED)) ||
						(StatisticalAnalysisWizardWarningTools.containsStatisticalAnalysisEnum(input, StatisticalAnalysisEnum.TTEST_TRANSFORMED) && statistic.get().equals(Statistic.TTEST) && valuesToAnalyze.get().equals(SampleData.TRANSFORMED)) ||
						(StatisticalAnalysisWizardWarningTools.containsStatisticalAnalysisEnum(input, StatisticalAnalysisEnum.ANOVA_ORIGINAL) && statistic.get().equals(Statistic.ANOVA) && valuesToAnalyze.get().equals(SampleData.ORIGINAL)) ||
						(StatisticalAnalysisWizardWarningTools.containsStatisticalAnalysisEnum(input, StatisticalAnalysisEnum.ANOVA_NORMALIZED) && statistic.get().equals(Statistic.ANOVA) && valuesToAnalyze.get().equals(SampleData.NORMALIZED)) ||
						(StatisticalAnalysisWizardWarningTools.containsStatisticalAnalysisEnum(input, StatisticalAnalysisEnum.ANOVA_TRANSFORMED) && statistic.get().equals(Statistic.ANOVA) && valuesToAnalyze.get().equals(SampleData.TRANSFORMED))) {
						// Attached to both the statistic and valuesToAnalyze keys, so it shows
						// against either one.
						parameterValidationHandler.postWarning("Existing " + statistic.get().getName() + " test columns for " + valuesToAnalyze.get().longDisplayName + " will be overwritten!", statistic, valuesToAnalyze);
					}
				}

				// The inherited checks run last, after this checker's own errors and warnings are
				// posted.
				superKeyChecker.validate(collection, algoInputSelection, parameterValidationHandler, activity);

			}
		};
	}

	public String getClassKey() {
		// A fixed literal whose package path differs from this class's own, so moving or renaming
		// the class leaves it unchanged.
		return "com.zalvevio.main.experiment.algorithms.GaussianStatisticalAnalysisParameters";
	}

	@Override
	public final void setToDefault() {
		// Resets every key in the container to its default; referenceName has none.
		keys.setToDefault();
	}

	@Override
	public final List<Key<?>> getKeyObjects() {
		return keys.getKeys();
	}

	public final Set<String> getKeys() {
		// Returns a new HashSet, so changing the result does not touch the container, and no order
		// is kept.
		return new HashSet<>(keys.getKeySet());
	}

	public void enrichHistoryEntry(HistoryEntry e) {
		// Records the values of the contained keys in the given history entry.
		keys.enrichHistoryEntry(e);
	}
}
