/*
 * Defines the settings for computing target region statistics: a required target regions track, an
 * optional genes track, coverage thresholds, read filters, output switches and a thread count.
 * Each key is registered in one KeyContainer, which backs key listing and resetting to defaults.
 * The key checker disables the custom coverage levels unless MANUAL is chosen. After the inherited
 * validation, it checks that custom levels parse to at least one positive integer and that a gene
 * coverage track has a genes track. CoverageLevels offers preset boundaries, or parses custom
 * values with the same parser the validation uses.
 */
package com.zalvevio.api.genomics.base.gis.parameter;

import static com.zalvevio.api.base.algorithm.parameter.ParameterGroup.OUTPUT_OPTIONS;
import static com.zalvevio.api.base.algorithm.parameter.ParameterGroup.childOf;
import static com.zalvevio.api.base.algorithm.parameter.keys.Keys.newBooleanKey;
import static com.zalvevio.api.base.algorithm.parameter.keys.Keys.newClcObjectKey;
import static com.zalvevio.api.base.algorithm.parameter.keys.Keys.newEnumKey;
import static com.zalvevio.api.base.algorithm.parameter.keys.Keys.newIntegerKey;
import static com.zalvevio.api.base.algorithm.parameter.keys.Keys.newStringKey;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Parameter interpreter for the target regions statistics.
 *
 */
public class TargetRegionsStatisticsParameters extends AlgoParametersInterpreter {

	public static final String REPORT_SETTINGS = "Report settings";
	
	/**
	 * The track, coverage and read filter groups below are children of this group, which is
	 * labelled with REPORT_SETTINGS.
	 */
	private final ParameterGroup topGroup = ParameterGroup.topLevel("target-region-group", REPORT_SETTINGS);
	private final ParameterGroup targetRegionsTrackGroup = ParameterGroup.childOf(topGroup, "Target regions track");
	private final ParameterGroup genesTrackGroup = ParameterGroup.childOf(topGroup, "Genes track");
	
	private final ParameterGroup coverageGroup = ParameterGroup.childOf(topGroup, "Coverage");
	private final ParameterGroup readFiltersGroup = ParameterGroup.childOf(topGroup, "Read filters");

	/**
	 * Shared by the coverage levels description and by the MANUAL constant, which uses it as its
	 * display name.
	 */
	private static final String SPECIFY_COVERAGE_LEVELS = "Specify coverage levels";
	private static final String LEVELS_DESC = "The percentage of target regions positions with coverage at or above"
			+ " the listed levels will be included in the report.";

	/**
	 * Multiplicity 1 to 1 requires exactly one track, and SAME_GENOME limits which tracks may be
	 * added to the selection. Its option key differs from its internal name.
	 */
	public final ClcObjectKey ampliconTrack = newClcObjectKey(this, "amplicon")
			.withOptionKey("target-regions")
			.labelled("Target regions track")
			.describedAs("Select target regions track")
			.withMultiplicity(1, 1)
			.allowedTypesDescription("any annotation track")
			.allowedType(FeatureTrack.class)
			.allowAddWhen(SelectionAddConstraint.SAME_GENOME)
			.inGroup(targetRegionsTrackGroup).done();

	/**
	 * Multiplicity 0 to 1 makes this optional, but validation demands it when
	 * createGeneCoverageTrack is true.
	 */
	public final ClcObjectKey genesTrack = newClcObjectKey(this, "genes")
			.labelled("Genes track")
			.describedAs("Optionally select genes track to get gene coverage output track showing coverage information"
					+ " per gene for overlapping target regions. And add report section about genes coverages.")
			.withMultiplicity(0, 1)
			.allowedTypesDescription("any annotation track")
			.allowedType(FeatureTrack.class)
			.allowAddWhen(SelectionAddConstraint.SAME_GENOME)
			.inGroup(genesTrackGroup)
			.done();

	/**
	 * Defaults to 30, so a target counts as covered only if every position reaches that coverage
	 * unless the user changes it.
	 */
	public final IntegerKey minCoverage = newIntegerKey(this, "Minimum coverage")
			.withOptionKey("min-coverage")
			.labelled("Minimum coverage")
			.describedAs("Minimum coverage needed on all positions in a target, in order for that target to be"
					+ " considered covered")
			.defaultsTo(30)
			.inGroup(coverageGroup)
			.done();

	/**
	 * The default is a preset, so customCoverageLevels starts disabled by the key checker.
	 */
	public final EnumKey<CoverageLevels> coverageLevels = newEnumKey(this, "Report type",
			CoverageLevels.class)
					.withOptionKey("coverage-levels")
					.labelled("Report on coverage levels")
					.describedAs(LEVELS_DESC + " Select \"" + SPECIFY_COVERAGE_LEVELS + "\" to provide a"
							+ " list of custom levels.")
					.inGroup(coverageGroup)
					.defaultsTo(CoverageLevels.DEFAULT_COVERAGE_TYPE).done();

	/**
	 * Values are split on ',' here, and parseBoundaries splits on commas again, so one value
	 * holding "20,30" still yields two levels.
	 */
	public final StringKey customCoverageLevels = newStringKey(this, "customCoverageLevels")
			.withOptionKey("custom-coverage-levels")
			.withValueSeparator(',')
			.withMultiplicity(0, Integer.MAX_VALUE)
			.labelled("Custom coverage levels")
			.describedAs("Provide a list of coverage levels. The percentage of target regions positions with coverage"
					+ " at or above the listed levels will be included in the report.")
			.inGroup(childOf(coverageGroup, "Manual report type"))
			.done();

	public final BooleanKey ignoreNonSpecificMatches = newBooleanKey(this, "ignoreNonSpecificMatches")
			.defaultsTo(true)
			.withOptionKey("ignore-nonspecific-matches")
			.labelled("Ignore non-specific matches")
			.describedAs("When ticked, reads that match in several places will be ignored.")
			.inGroup(readFiltersGroup)
			.done();

	public final BooleanKey ignoreBrokenPairs = newBooleanKey(this, "ignoreBrokenPairs").defaultsTo(true)
			.withOptionKey("ignore-broken-pairs")
			.labelled("Ignore broken pairs")
			.describedAs("When ticked, broken pair reads will be ignored.")
			.inGroup(readFiltersGroup)
			.done();

	public final BooleanKey createReport = newBooleanKey(this, "Create teport")
			.withOptionKey("create-report")
			.labelled("Create report")
			.describedAs("Create report")
			.inGroup(OUTPUT_OPTIONS)
			.defaultsTo(true)
			.done();

	public final BooleanKey createTrack = newBooleanKey(this, "Create track").withOptionKey("create-track")
			.labelled("Create track")
			.describedAs("Create track")
			.defaultsTo(true)
			.inGroup(OUTPUT_OPTIONS)
			.done();

	public final BooleanKey createCoverageTable = newBooleanKey(this, "Create coverage table")
			.withOptionKey("create-coverage-table")
			.labelled("Create coverage table")
			.describedAs("Create coverage table")
			.defaultsTo(false)
			.inGroup(OUTPUT_OPTIONS)
			.done();

	public final BooleanKey createCoverageGraph = newBooleanKey(this, "Create coverage graph")
			.withOptionKey("create-coverage-graph")
			.labelled("Create coverage graph")
			.describedAs("Create coverage graph")
			.defaultsTo(false)
			.inGroup(OUTPUT_OPTIONS)
			.done();

	public final BooleanKey createGeneCoverageTrack = newBooleanKey(this, "create-gene-coverage-track")
			.labelled("Create gene coverage track")
			.describedAs("Create gene coverage track")
			.defaultsTo(false)
			.inGroup(OUTPUT_OPTIONS)
			.done();

	/**
	 * Thread count key built by AvailableThreadsParameters and registered in the container like
	 * the other keys.
	 */
	public final IntegerKey threadCount = AvailableThreadsParameters.newAvailableThreadsKey(this);

	/**
	 * getKeys, getKeyObjects and setToDefault all read from this container, so they only see keys
	 * listed here.
	 */
	@SuppressWarnings("unchecked")
	private final KeyContainer keys = new KeyContainer(
			ampliconTrack,
			genesTrack,
			minCoverage,
			coverageLevels,
			customCoverageLevels,
			ignoreNonSpecificMatches,
			ignoreBrokenPairs,
			createReport,
			createTrack,
			createCoverageTable,
			createCoverageGraph,
			createGeneCoverageTrack,
			threadCount);

	/**
	 * Create a new interpreter backed by {@code parameters}.
	 *
	 * @param parameters to use.
	 */
	public TargetRegionsStatisticsParameters(AlgoParameters parameters) {
		super(parameters);
	}

	@Override
	public Set<String> getKeys() {
		return keys.getKeySet();
	}

	@Override
	public Collection<Key<?>> getKeyObjects() {
		return keys.getKeys();
	}

	public void setToDefault() {
		keys.setToDefault();
	}

	public String getClassKey() {
		return "TrackedTargetRegionsStatisticsInterpreter"; //$NON-NLS-1$
	}

	@Override
	public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
		// The anonymous checker reads this interpreter's key values through the enclosing
		// instance, and its validate method captures applicationContext.
		return new CachingKeyChecker(getAlgoParameters()) {

			@Override
			public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity)
					throws InterruptedException
			{
				// by default everything is enabled
				// return false for anything to hide it in the gui and not
				// include it when saving parameters

				if (coverageLevels.get() != CoverageLevels.MANUAL &&
						key == customCoverageLevels) {
					// For example, with the default DEFAULT_COVERAGE_TYPE selected, the custom
					// levels key is reported as disabled.
					return false; // not used in any other case than manual
				}

				return true;
			}

			@Override
			public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input,
					ParameterValidationHandler handler, Activity activity)
							throws InterruptedException
			{
				// reuse top level validation
				TargetRegionsStatisticsParameters.this.validate(handler, applicationContext, activity);

				// Runs after the inherited validation. Each problem is posted to the handler
				// rather than thrown, so several can be reported together.
				if (coverageLevels.get() == CoverageLevels.MANUAL) {
					List<String> boundariesValues = customCoverageLevels.getAll();
					// A null list is reported as missing, while an empty list is reported as
					// invalid.
					if (boundariesValues == null) {
						handler.postMissingParameter(customCoverageLevels);
					}
					else if (boundariesValues.isEmpty()) {
						handler.postInvalidParameter("requires at least one value",
								customCoverageLevels);
					}
					else {
						try {
							int[] boundaries = parseBoundaries(boundariesValues);
							// Parsing can succeed yet leave nothing. For example, "0, 0x" parses
							// to 0 and 0, both are filtered out as below 1, and the result is
							// empty.
							if (boundaries.length == 0) {
								handler.postInvalidParameter("requires at least one value",
										customCoverageLevels);
							}
						}
						catch (NumberFormatException e) {
							// Thrown by Integer.parseInt inside getCoverageLevel. For example, "x"
							// alone trims to "x", the part before it is empty, and parsing ""
							// fails.
							handler.postInvalidParameter("should be specified"
									+ " using integers. E.g.  \"20, 30\" or \"20x, 30x\"",
									customCoverageLevels);
						}
					}
				}

				// Here keys is the validate parameter, which shadows the container field, so this
				// check applies only when the gene coverage track key is among the keys being
				// validated.
				if (keys.contains(createGeneCoverageTrack)) {
					if (createGeneCoverageTrack.get() && genesTrack.get() == null) {
						handler.postInconsistentParameters("Genes track must be defined"
								+ " when creating gene coverage track", createGeneCoverageTrack,
								genesTrack);
					}
				}

			}
		};
	}

	/**
	 * Parse a list of boundaries.
	 * <p>
	 * Each value may hold several comma separated levels, each an integer either with or
	 * without a trailing 'x', e.g "20", "20x", "20 x", "20X"
	 *
	 * @param boundariesValues values to parse.
	 * @return the distinct levels of at least 1, sorted ascending.
	 */
	private static int[] parseBoundaries(List<String> boundariesValues) {
		// Trace for ["20x, 5", "20"]: splitting gives "20x", " 5" and "20", parsing gives 20, 5
		// and 20, distinct leaves 20 and 5, and sorting gives [5, 20]. Negative and zero levels
		// such as "-3" are dropped by the filter.
		return boundariesValues.stream()
				// split on comma
				.flatMap(v -> Arrays.stream(v.split(",")))
				// parse the values
				.mapToInt(v -> getCoverageLevel(v))
				// remove any values < 1 because this are non-meaningful
				.filter(i -> i >= 1)
				// sort, we don't make any assumptions about the input
				.distinct().sorted().toArray();
	}

	/**
	 * Try to parse a coverage level from {@code value}.
	 * <p>
	 * The value is expected to equate to an integer either with or
	 * without a trailing 'x', e.g "20", "20x", "20 x", "20X"
	 *
	 * @param value coverage level to parse.
	 *
	 * @return the coverage level or 0 if {@code value} represents no meaningful
	 * coverage value.
	 */
	private static int getCoverageLevel(String value) {
		// Blank parts map to 0, which parseBoundaries filters out, so "20,,30" gives [20, 30].
		if (value.isBlank()) {
			return 0;
		}
		// Trimming first makes the last character meaningful, so "50x " is still seen as ending in
		// x. The value is non-empty here because blank input has already returned, so n is at
		// least 0.
		value = value.trim();
		// last element
		int n = value.length() - 1;
		String lastCharacter = value.substring(n);
		// trailing x, e.g "50x" or "50 x" or "50 X"
		if (
				lastCharacter.equals("x") ||
				lastCharacter.equals("X")) {
			// For "50 x", the part before the x is "50 ", which is trimmed to 50.
			return Integer.parseInt(value.substring(0, n).trim());
		}
		// pure number without x
		return Integer.parseInt(value.trim());
	}

	/**
	 * Each preset carries a fixed ascending list of levels, and MANUAL carries none and relies on
	 * user input.
	 */
	public static enum CoverageLevels implements Named {

		DEFAULT_COVERAGE_TYPE(1, 5, 10, 20, 40, 80, 100),
		DEFAULT_COVERAGE_TYPE_II(1, 5, 10, 25, 50, 100),
		DEFAULT_COVERAGE_TYPE_III(1, 5, 10, 20, 25, 50, 100),
		LOW_COVERAGE_TYPE(1, 5, 10, 15, 20, 25),
		HIGH_COVERAGE_TYPE(1, 10, 50, 100, 500, 1000),
		/**
		 * The null argument becomes a null boundaries array, which makes the constructor name this
		 * constant SPECIFY_COVERAGE_LEVELS and makes getBoundaries parse custom values.
		 */
		MANUAL(null);

		private String desc;
		/**
		 * Null only for MANUAL. For presets, getBoundaries returns this same array, so callers
		 * share it.
		 */
		private int[] boundaries;

		public String toString() {
			return desc;
		}

		@Override
		public String getName() {
			return desc;
		}

		/**
		 * For presets the argument is ignored. For MANUAL the values are parsed and may throw
		 * NumberFormatException if they are not integers.
		 */
		public int[] getBoundaries(List<String> boundariesValues) {
			return boundaries != null ? boundaries : parseBoundaries(boundariesValues);
		}

		/**
		 * The display text is built from the levels. For example, LOW_COVERAGE_TYPE gives "1x, 5x,
		 * 10x, 15x, 20x, 25x", which both toString and getName return.
		 */
		CoverageLevels(int... boundaries) {
			this.boundaries = boundaries;
			if (boundaries != null) {
				StringBuilder sb = new StringBuilder();
				for (int level : boundaries) {
					// The separator is added only before the second and later levels, so there is
					// no leading comma.
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(level).append("x");
				}
				desc = sb.toString();
			}
			else {
				desc = SPECIFY_COVERAGE_LEVELS;
			}
		}

	}

}
