/*
 * Defines the user-facing parameters for turning an Experiment into a track. The parameters cover
 * where genome information comes from, which columns hold the chromosome and region bounds, an
 * optional reference track, and optional filtering on earlier statistical results. Each parameter
 * is a Key built in a field initializer, placed in a ParameterGroup, and gathered into one
 * KeyContainer, which handles defaults, the key set and history entries. The key checker returned
 * by createKeyChecker reads the current values of genomeInfoKey and filterBasedOnStatsKey, plus
 * the selected input, to decide which keys are enabled and which missing values to report.
 */
package com.zalvevio.genomics.base.algo.experiment;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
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
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisColumnEnum;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisEnum;

import java.util.Collection;
import java.util.Set;

/**
 * Controls the use of an {@link Experiment} as a baseTrack.
 */
public class ExperimentToTrackParameters extends AlgoParametersInterpreter {

	/**
	 * Groups must be initialized before the keys that use them in inGroup. Instance field
	 * initializers run in textual order, so these declarations have to stay above every key.
	 */
	public final ParameterGroup topGroup = ParameterGroup.topLevel("experiment-to-track-parameters", "Input parameters");
	public final ParameterGroup automaticGroup = ParameterGroup.childOf(topGroup, "Source of genome information");
	public final ParameterGroup regionInfoGroup = ParameterGroup.childOf(topGroup, "Region information");
	public final ParameterGroup referenceGroup = ParameterGroup.childOf(topGroup, "Reference genome");
	/**
	 * A second top-level group keeps the filtering keys apart from the input parameters.
	 * filteringGroup nests under it just as the other groups nest under topGroup.
	 */
	public final ParameterGroup filteringTopGroup = ParameterGroup.topLevel("experiment-to-track-filtering-parameters", "Filtering parameters");
	public final ParameterGroup filteringGroup = ParameterGroup.childOf(filteringTopGroup, "Filtering");

	/**
	 * Holds every key declared below. Each delegating method here works only on keys passed to
	 * this container, so a new key must also be added to the constructor's list.
	 */
	private final KeyContainer keys;

	public ExperimentToTrackParameters(AlgoParameters parameters) {
		super(parameters);
		// The key fields are declared further down, but Java runs all instance field initializers
		// after super(parameters) and before this line, so none of them is null here.
		this.keys = new KeyContainer(genomeInfoKey, reference, chromosomeColumnTitle, regionStartColumnTitle, regionEndColumnTitle,
				filterBasedOnStatsKey, analysisIdentifyingEnum, pValueIdentifyingEnum, pValueCutoff, foldChangeCutoff);
	}

	/**
	 * Restores each key in the container to its own default, for example genomeInfoKey to
	 * REQUIRE_EXPERIMENT_INFO and pValueCutoff to 0.05.
	 */
	@Override
	public void setToDefault() {
		keys.setToDefault();
	}
	
	/**
	 * Returns the identifying strings of the contained keys, as opposed to getKeyObjects, which
	 * returns the Key objects themselves.
	 */
	public Set<String> getKeys() {
		return keys.getKeySet();
	}
	
	@Override
	public Collection<Key<?>> getKeyObjects() {
		return keys.getKeys();
	}

	/**
	 * Records the current values of the contained keys in the given history entry.
	 */
	public void enrichHistoryEntry(HistoryEntry entry) {
		keys.enrichHistoryEntry(entry);
	}

	/**
	 * Returns the fully qualified class name as a fixed literal, so renaming or moving the class
	 * does not change this value.
	 */
	public String getClassKey() {
		return "com.zalvevio.genomics.base.algo.experiment.ExperimentToTrackParameters";
	}

	/**
	 * Selects whether the experiment's own genomic information is required or used when available.
	 * The checker below disables the reference and column keys when REQUIRE_EXPERIMENT_INFO, the
	 * default, is chosen.
	 */
	public final EnumKey<GenomeInfoOption> genomeInfoKey =
			Keys.newEnumKey(this, "genomeInfo", GenomeInfoOption.class)
			.withOptionKey("source")
			.defaultsTo(GenomeInfoOption.REQUIRE_EXPERIMENT_INFO)
			.labelled("Source of genome information")
			.describedAs("Select the source of genome information")
			.mandatory()
			.inGroup(automaticGroup)
			.done();

	/**
	 * Values for genomeInfoKey. Each constant carries a display name and a description, and
	 * toString returns the display name.
	 */
	public enum GenomeInfoOption implements Named, Described {
		AUTOMATIC("Automatic: use genomic information if available",
				"If the experiment contains genomic information, that information will be used."
				+ " Otherwise, the specified values will be used."),
		REQUIRE_EXPERIMENT_INFO("Require genomic information in experiment",
				"Only genomic information contained in the experiment will be used. ");

		public final String name;
		public final String description;

		GenomeInfoOption(final String name, final String description) {
			this.name = name;
			this.description = description;
		}

		public String toString() { return name; }

		@Override
		public String getName() { return name; }

		@Override
		public String getDescription() { return description; }
	}

	/**
	 * Wraps the superclass checker in a CachingKeyChecker that adds rules tied to this class's
	 * keys and falls back to the superclass checker for everything else.
	 */
	@Override
	public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
		return new CachingKeyChecker(super.getAlgoParameters()) {

			// Built once per returned checker. ExperimentToTrackParameters.super selects the
			// superclass implementation, not this override, which avoids endless recursion.
			private final KeyChecker defaultChecker = ExperimentToTrackParameters.super.createKeyChecker(applicationContext);

			@Override
			public boolean isEnabled(final Key<?> key, final AlgoInputSelection selection, final Activity activity) throws InterruptedException {

				// Keys are compared by their string identifiers rather than by object identity.
				// The four region-related keys are considered here.
				if (key.getKey().equals(reference.getKey()) ||
						key.getKey().equals(chromosomeColumnTitle.getKey()) ||
						key.getKey().equals(regionStartColumnTitle.getKey()) ||
						key.getKey().equals(regionEndColumnTitle.getKey())) {
					// With REQUIRE_EXPERIMENT_INFO selected, the user cannot enter a reference or
					// column titles, because only the experiment's own genomic data counts.
					if (genomeInfoKey.get().equals(GenomeInfoOption.REQUIRE_EXPERIMENT_INFO)) {
						return false;
					}
				}
				// Filter based on statistics
				if (key.getKey().equals(analysisIdentifyingEnum.getKey()) ||
						key.getKey().equals(pValueIdentifyingEnum.getKey()) ||
						key.getKey().equals(pValueCutoff.getKey()) ||
						key.getKey().equals(foldChangeCutoff.getKey())) {
					// The four filtering keys are enabled only while the boolean filter key is
					// true; its default, false, hides them.
					if (!filterBasedOnStatsKey.get()) {
						return false;
					}
				}

				// The filter switch itself depends on the selected input rather than on another
				// key's value.
				if (key.getKey().equals(filterBasedOnStatsKey.getKey())) {
					// The switch is tested only when the input is known and non-empty; otherwise
					// it falls through to the default checker.
					if (selection.isInputKnown() && selection.getAllInput() != null && selection.getAllInput().length > 0) {
						if (selection.getAllInput()[0] instanceof Experiment) {
							final Experiment experiment = (Experiment) selection.getAllInput()[0];
							// Filtering needs at least two analysis columns. For example, an
							// experiment with exactly one entry in getAnalysisColumns gives a size
							// of 1, so the switch is disabled.
							if (experiment.getAnalysisColumns().keySet().size() < 2) { // Not enough to compare
								return false;
							}
						}
					}
				}
				// Rules above only ever return false. Every key they do not disable, and every key
				// they do not mention, gets the default checker's answer.
				return defaultChecker.isEnabled(key, selection, activity);
			}

			// Does missing-value checks only for genomeInfoKey; the other keys in the collection
			// produce no messages here.
			@Override
			public void validate(final Collection<? extends Key<?>> collection, final AlgoInputSelection selection, final ParameterValidationHandler handler, final Activity activity) throws InterruptedException {
				for (final Key key : collection) {
					// Runs only once the input is known, so validation done before input selection
					// posts nothing.
					if (key.getKey().equals(genomeInfoKey.getKey()) && selection.isInputKnown()) {
						// Casts the first input to Experiment without an instanceof test, unlike
						// isEnabled, so the input here is expected to be an Experiment.
						final Experiment experiment = (Experiment) selection.getAllInput()[0];
						// A track-based experiment already supplies genomic positions. Otherwise
						// each of the four location values that is still null is reported to the
						// handler as missing.
						if (!experiment.isTrackBased()) {
							if (reference.get() == null) {
								handler.postMissingParameter(reference);
							}
							if (chromosomeColumnTitle.get() == null) {
								handler.postMissingParameter(chromosomeColumnTitle);
							}
							if (regionStartColumnTitle.get() == null) {
								handler.postMissingParameter(regionStartColumnTitle);
							}
							if (regionEndColumnTitle.get() == null) {
								handler.postMissingParameter(regionEndColumnTitle);
							}
						}
					}
				}
			}
		};
	}

	/**
	 * The title of the input column used as the chromosome name. It is marked mandatory but
	 * disabled by the checker under REQUIRE_EXPERIMENT_INFO.
	 */
	public final StringKey chromosomeColumnTitle = Keys.newStringKey(this, "chromosomeColumnTitle")
			.withOptionKey("chromosome-column-title")
			.labelled("Chromosome column")
			.describedAs("This column will be used to identify the chromosome")
			.inGroup(regionInfoGroup)
			.mandatory()
			.done();

	public final StringKey regionStartColumnTitle = Keys.newStringKey(this, "regionStartColumnTitle")
			.withOptionKey("region-start-column-title")
			.labelled("Chromosomal region start")
			.describedAs("This column will be used as the start of the region")
			.inGroup(regionInfoGroup)
			.mandatory()
			.done();

	public final StringKey regionEndColumnTitle = Keys.newStringKey(this, "regionEndColumnTitle")
			.withOptionKey("region-end-column-title")
			.labelled("Chromosomal region end")
			.describedAs("This column will be used as the end of the region")
			.inGroup(regionInfoGroup)
			.mandatory()
			.done();

	/**
	 * Accepts zero or one SymbolTrack object, so an empty selection passes the multiplicity limit,
	 * and validate then reports it as missing for experiments that are not track-based.
	 */
	public final ClcObjectKey reference = Keys.newClcObjectKey(this, "reference")
			.labelled("Reference")
			.describedAs("Reference genome")
			.allowedTypesDescription("single genome track")
			.allowedTypes(SymbolTrack.class)
			.withMultiplicity(0, 1)
			.inGroup(referenceGroup)
			.done();

	/**
	 * Master switch for the filtering group, off by default.
	 */
	public final BooleanKey filterBasedOnStatsKey = Keys.newBooleanKey(this, "experiment-to-track-filter")
			.labelled("Filter based on statistical analysis results")
			.describedAs("Filter based on the results of a statistical analysis previously executed on the experiment")
			.defaultsTo(false)
			.inGroup(filteringGroup)
			.done();

	/**
	 * Selects which earlier statistical analysis to filter on. The default is the EDGE test with
	 * common dispersion.
	 */
	public final EnumKey<AnalysisIdentifier> analysisIdentifyingEnum =
			Keys.newEnumKey(this, "analysisIdentifyingEnum", AnalysisIdentifier.class)
			.withOptionKey("statistical-analysis")
			.labelled("Statistical analysis")
			.describedAs("Select the statistical analysis")
			.defaultsTo(AnalysisIdentifier.EDGE_TEST_COMMON)
			.inGroup(filteringGroup)
			.mandatory()
			.done();

	public final EnumKey<PValueIdentifier> pValueIdentifyingEnum =
			Keys.newEnumKey(this, "pValueIdentifyingEnum", PValueIdentifier.class)
			.withOptionKey("type-of-p-value")
			.labelled("Type of P-value")
			.describedAs("Select the type of p-value to filter on")
			.defaultsTo(PValueIdentifier.P_VALUE)
			.inGroup(filteringGroup)
			.mandatory()
			.done();

	/**
	 * The p-value cutoff is restricted to the range 0.0 to 1.0, with true passed for both bounds,
	 * and defaults to 0.05.
	 */
	public final DoubleKey pValueCutoff = Keys.newDoubleKey(this, "pValueCutoff")
			.withOptionKey("p-value-cutoff")
			.labelled("Maximum p-value")
			.describedAs("Maximum allowed p-value")
			.defaultsTo(0.05)
			.minMax(0.0, true, 1.0, true)
			.inGroup(filteringGroup)
			.mandatory()
			.done();
	
	/**
	 * The description is assembled when the key is created by reading column names from five
	 * AnalysisIdentifier constants. The lower bound is 0.0, the upper bound positive infinity, and
	 * the default 1.5.
	 */
	public final DoubleKey foldChangeCutoff = Keys.newDoubleKey(this, "foldChangeCutoff")
			.withOptionKey("fold-change-cutoff")
			.labelled("Minimum fold-change value")
			.describedAs("Minimum allowed fold-change value."
					+ " The absolute value of the fold-change relevant for the chosen statistical test will be used."
					+ "<b> EDGE test:</b> " + AnalysisIdentifier.EDGE_TEST_TAGWISE.getColumn().getName()
					+ ", <b>T-test:</b> " + AnalysisIdentifier.TTEST_ORIGINAL.getColumn().getName()
					+ ", <b>ANOVA:</b> " + AnalysisIdentifier.ANOVA_ORIGINAL.getColumn().getName()
					+ ", <b>Kal's test:</b> " + AnalysisIdentifier.KALZPROPTEST_ORIGINAL.getColumn().getName()
					+ ", <b>Baggerley's test:</b> " + AnalysisIdentifier.BAGGERLEYTEST_ORIGINAL.getColumn().getName() + ".")
			.defaultsTo(1.5)
			.minMax(0.0, true, Double.POSITIVE_INFINITY, true)
			.inGroup(filteringGroup)
			.mandatory()
			.done();

	/**
	 * Each constant pairs an analysis with the fold-change column it uses. The original,
	 * transformed and normalized variants of one test share that column, and their name and
	 * description are identical strings.
	 */
	public enum AnalysisIdentifier implements Named, Described {
		EDGE_TEST_COMMON("EDGE test: common dispersion", "EDGE test: common dispersion", StatisticalAnalysisEnum.EDGE_TEST_COMMON, StatisticalAnalysisColumnEnum.GROUP_MEAN_FOLD_CHANGE),
		EDGE_TEST_TAGWISE("EDGE test: tagwise dispersion", "EDGE test: tagwise dispersion", StatisticalAnalysisEnum.EDGE_TEST_TAGWISE, StatisticalAnalysisColumnEnum.GROUP_MEAN_FOLD_CHANGE),
		TTEST_ORIGINAL("t-test: original values", "t-test: original values", StatisticalAnalysisEnum.TTEST_ORIGINAL, StatisticalAnalysisColumnEnum.GROUP_MEAN_FOLD_CHANGE),
		TTEST_TRANSFORMED("t-test: transformed values", "t-test: transformed values", StatisticalAnalysisEnum.TTEST_TRANSFORMED, StatisticalAnalysisColumnEnum.GROUP_MEAN_FOLD_CHANGE),
		TTEST_NORMALIZED("t-test: normalized values", "t-test: normalized values", StatisticalAnalysisEnum.TTEST_NORMALIZED, StatisticalAnalysisColumnEnum.GROUP_MEAN_FOLD_CHANGE),
		ANOVA_ORIGINAL("ANOVA original values", "ANOVA original values", StatisticalAnalysisEnum.ANOVA_ORIGINAL, StatisticalAnalysisColumnEnum.MAX_GROUP_MEANS_FOLD_CHANGE),
		ANOVA_TRANSFORMED("ANOVA transformed values", "ANOVA transformed values", StatisticalAnalysisEnum.ANOVA_TRANSFORMED, StatisticalAnalysisColumnEnum.MAX_GROUP_MEANS_FOLD_CHANGE),
		ANOVA_NORMALIZED("ANOVA normalized values", "ANOVA normalized values", StatisticalAnalysisEnum.ANOVA_NORMALIZED, StatisticalAnalysisColumnEnum.MAX_GROUP_MEANS_FOLD_CHANGE),
		KALZPROPTEST_ORIGINAL("Kal's Z-test: original values", "Kal's Z-test: original values", StatisticalAnalysisEnum.KALZPROPTEST_ORIGINAL, StatisticalAnalysisColumnEnum.PROPORTIONS_GROUP_MEAN_FOLD_CHANGE),
		KALZPROPTEST_TRANSFORMED("Kal's Z-test: transformed values", "Kal's Z-test: transformed values", StatisticalAnalysisEnum.KALZPROPTEST_TRANSFORMED, StatisticalAnalysisColumnEnum.PROPORTIONS_GROUP_MEAN_FOLD_CHANGE),
		KALZPROPTEST_NORMALIZED("Kal's Z-test: normalized values", "Kal's Z-test: normalized values", StatisticalAnalysisEnum.KALZPROPTEST_NORMALIZED, StatisticalAnalysisColumnEnum.PROPORTIONS_GROUP_MEAN_FOLD_CHANGE),
		BAGGERLEYTEST_ORIGINAL("Baggerley's test: original values", "Baggerley's test: original values", StatisticalAnalysisEnum.BAGGERLEYTEST_ORIGINAL, StatisticalAnalysisColumnEnum.WEIGHTED_PROPORTIONS_GROUP_MEAN_FOLD_CHANGE),
		BAGGERLEYTEST_TRANSFORMED("Baggerley's test: transformed values", "Baggerley's test: transformed values", StatisticalAnalysisEnum.BAGGERLEYTEST_TRANSFORMED, StatisticalAnalysisColumnEnum.WEIGHTED_PROPORTIONS_GROUP_MEAN_FOLD_CHANGE),
		BAGGERLEYTEST_NORMALIZED("Baggerley's test: normalized values", "Baggerley's test: normalized values", StatisticalAnalysisEnum.BAGGERLEYTEST_NORMALIZED, StatisticalAnalysisColumnEnum.WEIGHTED_PROPORTIONS_GROUP_MEAN_FOLD_CHANGE);

		private final String name;
		private final String description;
		private final StatisticalAnalysisEnum statisticalAnalysis;
		private final StatisticalAnalysisColumnEnum<Double> column;

		AnalysisIdentifier(final String name, final String description, final StatisticalAnalysisEnum statisticalAnalysis,
				final StatisticalAnalysisColumnEnum<Double> column) {
			this.name = name;
			this.description = description;
			this.statisticalAnalysis = statisticalAnalysis;
			this.column = column;
		}

		public String toString() { return name; }

		@Override
		public String getName() { return name; }

		@Override
		public String getDescription() { return description; }

		public StatisticalAnalysisEnum getStatisticalAnalysis() {
			return statisticalAnalysis;
		}

		public StatisticalAnalysisColumnEnum<Double> getColumn() {
			return column;
		}
	}

	/**
	 * Columns that can supply the p-value to filter on.
	 */
	public enum PValueIdentifier implements Named, Described {
		P_VALUE(StatisticalAnalysisColumnEnum.P_VALUE),
		BONFERRONI(StatisticalAnalysisColumnEnum.BONFERRONI),
		FDR(StatisticalAnalysisColumnEnum.FDR);

		private final String name;
		private final String description;
		private final StatisticalAnalysisColumnEnum<Double> column;

		/**
		 * Name and description are copied from the column at enum initialization, so the displayed
		 * text always matches the column's own text.
		 */
		PValueIdentifier(final StatisticalAnalysisColumnEnum<Double> column) {
			this.name = column.getName();
			this.description = column.getDescription();
			this.column = column;
		}

		public String toString() { return name; }

		@Override
		public String getName() { return name; }

		@Override
		public String getDescription() { return description; }

		public StatisticalAnalysisColumnEnum<Double> getColumn() {
			return column;
		}
	}

}
