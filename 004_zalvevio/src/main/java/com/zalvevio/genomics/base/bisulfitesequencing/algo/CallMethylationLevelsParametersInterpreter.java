/*
 * Gathers the user options for one combined run of methylation calling and differential
 * methylation testing, and copies them into the two parameter objects those callers read. The
 * constructor derives most keys from keys of a MethylationCallerParameters and a
 * DifferentialMethylationCallerParameters built over the same AlgoParameters, places them in
 * display groups, and registers every key in one KeyContainer. The checker from createKeyChecker
 * turns options on or off by statistic mode and window choice, and checks sample counts per mode.
 * Once the values are set, the two align methods push them into the target parameter objects.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.selection.SameGenomeAddConstraint;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.MethylationPreset;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.differentialmethylation.DifferentialMethylationCallerParameters;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.differentialmethylation.DifferentialMethylationCallerParameters.StatisticMode;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.differentialmethylation.DifferentialMethylationCallerParameters.WindowMode;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling.MethylationCallerParameters;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling.BisulfiteInputValidator;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class CallMethylationLevelsParametersInterpreter extends AlgoParametersInterpreter {

	/**
	 * These messages are built once, when the class loads, from each mode's getName, so their text
	 * follows the enum's display names; validate posts them as warnings.
	 */
	public static final String ERR_MSG_FISHER_TOO_FEW_INPUT_AND_CTRL = String
			.format("Statistic mode '%s' requires at least one control sample.",
					StatisticMode.FISHER_EXACT.getName());

	public static final String ERR_MSG_ANOVA_TOO_FEW_INPUT_AND_CTRL = String
			.format("Statistic mode '%s' requires at least two case- and two control-samples.",
					StatisticMode.ANOVA.getName());

	public static final String ERR_MSG_CHI_SQRD_TOO_FEW_INPUT = String
			.format("Statistic mode '%s' requires at least two case-samples.",
					StatisticMode.CHI_SQUARED.getName());

	/**
	 * The single registry used by setToDefault, getKeyObjects and getKeys; a key left out of it is
	 * neither reset nor listed.
	 */
	private final KeyContainer keys;

	/**
	 * These finals are assigned in the constructor because they are derived from keys of parameter
	 * objects that need the constructor's argument; the output keys below need nothing from it and
	 * are built inline.
	 */
	public final BooleanKey confirmMethylationContextsInReads;
	public final ClcObjectKey windowTrack;
	public final EnumKey<MethylationPreset> methylationContextGroup;
	public final IntegerKey minStrandCoverage;

	public final IntegerKey windowLength;

	public final BooleanKey ignoreNonSpecificMatches;
	public final BooleanKey ignoreDuplicateMatches;
	public final BooleanKey ignoreBrokenPairs;

	public final IntegerKey read1SoftClip;
	public final IntegerKey read2SoftClip;

	public final IntegerKey minSampleCount;
	public final IntegerKey minHighConfidenceSiteCoverage;
	public final IntegerKey minHighConfidenceSiteCount;
	public final DoubleKey minMeanSiteCoverage;
	public final DoubleKey maxMeanSiteCoverage;

	public final EnumKey<StatisticMode> statisticMode;
	public final DoubleKey maxPvalue;

	public final ClcObjectKey controlSamples;

	/**
	 * Copied into outputMethylationReport of the methylation caller; under NO_TEST, validate
	 * requires this or outputCalledMethylationLevels to be true.
	 */
	public final BooleanKey createReports = Keys.newBooleanKey(this, "output-reports")
			.defaultsTo(false)
			.labelled("Create methylation reports")
			.describedAs("Create reports from methylation calling")
			.inGroup(ParameterGroup.OUTPUT_OPTIONS)
			.done();

	public final BooleanKey outputCalledMethylationLevels = Keys.newBooleanKey(this, "output-methylation-levels")
			.defaultsTo(true)
			.labelled("Create track of methylated cytosines")
			.describedAs("Output track of methylated cytosines. One track for each sample (cases and controls) will be created.")
			.inGroup(ParameterGroup.OUTPUT_OPTIONS)
			.done();

	// Rejects control tracks that were already selected as case input
	private static final SelectionAddConstraint CONTROL_TRACK_CONSTRAINT = new SelectionAddConstraint() {

		@Override
		public void check(ClcObject[] allSelected, ClcObject[] newlySelected,
				ClcObject addedObject, Target<String> outstring) {
			// Text put into outstring carries the rejection; a null allSelected skips the check,
			// and indexOf returning -1 means the object is not yet a case input.
			if (allSelected != null && ArrayTools.indexOf(allSelected, addedObject) != -1) {
				outstring.put("This Reads Track was already chosen as input!");
			}
		}
	};

	/**
	 * Field initializers run in textual order before the constructor body, so these groups must
	 * stay above reportUnmethylatedCytosines, which passes methylationReportingSettings to inGroup
	 * and would otherwise receive null.
	 */
	private final ParameterGroup methylationCallSettings = ParameterGroup.topLevel("methylation call settings", "Methylation call settings");
	private final ParameterGroup methylationDetection = ParameterGroup.childOf(methylationCallSettings, "Methylation detection");
	private final ParameterGroup readFilter = ParameterGroup.childOf(methylationCallSettings, "Read filter");
	private final ParameterGroup methylationReportingSettings = ParameterGroup.childOf(methylationCallSettings, "Methylation reporting");
	private final ParameterGroup diffMethCallSettings = ParameterGroup.topLevel("statistical tests and thresholds settings", "Statistical tests and thresholds settings");
	private final ParameterGroup statisticsSettings = ParameterGroup.childOf(diffMethCallSettings, "Statistical test");
	private final ParameterGroup windowThresholdsSettings = ParameterGroup.childOf(diffMethCallSettings, "Window thresholds");
	private final ParameterGroup sampleThresholds = ParameterGroup.childOf(diffMethCallSettings, "Sample thresholds");

	public final BooleanKey reportUnmethylatedCytosines = Keys.newBooleanKey(this, "report-unmethylated")
			.defaultsTo(false)
			.labelled("Report unmethylated cytosines")
			.describedAs("Report both methylated and unmethylated cytosines in the optional methylation levels track. " +
					"Detection of differentially methylated regions is unaffected.")
			.inGroup(methylationReportingSettings).done();

	public CallMethylationLevelsParametersInterpreter(AlgoParameters parameters) {
		super(parameters);

		// Both objects wrap the same parameters; each key below starts from the matching caller
		// key and only gets a new group and, for some, a new description.
		MethylationCallerParameters methCallerParams = new MethylationCallerParameters(parameters);
		DifferentialMethylationCallerParameters diffMethCallerParams = new DifferentialMethylationCallerParameters(parameters);

		methylationContextGroup = Keys.newEnumKey(methCallerParams.methylationContextGroup).inGroup(methylationDetection).done();
		confirmMethylationContextsInReads = Keys.newBooleanKey(methCallerParams.confirmMethylationContextsInReads).inGroup(methylationDetection).done();
		minStrandCoverage = Keys.newIntegerKey(methCallerParams.minStrandCoverage).inGroup(methylationDetection).done();
		windowTrack = Keys.newClcObjectKey(methCallerParams.windowTrack)
				.inGroup(methylationDetection).describedAs("Only call differential methylation in regions defined by this feature track").done();

		ignoreNonSpecificMatches = Keys.newBooleanKey(methCallerParams.ignoreNonSpecificMatches).inGroup(readFilter).done();
		ignoreDuplicateMatches = Keys.newBooleanKey(methCallerParams.ignoreDuplicateMatches).inGroup(readFilter).done();
		ignoreBrokenPairs = Keys.newBooleanKey(methCallerParams.ignoreBrokenPairs).inGroup(readFilter).done();

		read1SoftClip = Keys.newIntegerKey(methCallerParams.read1SoftClip).inGroup(readFilter).done();
		read2SoftClip = Keys.newIntegerKey(methCallerParams.read2SoftClip).inGroup(readFilter).done();

		statisticMode = Keys.newEnumKey(diffMethCallerParams.statisticMode).inGroup(statisticsSettings).done();
		maxPvalue = Keys.newDoubleKey(diffMethCallerParams.maxPvalue).inGroup(statisticsSettings).done();
		// The only key the constructor defines from scratch: it defaults to null, accepts only
		// MatchTrack objects, and checks each addition against the same-genome rule and the
		// not-already-a-case rule.
		controlSamples = Keys.newClcObjectKey(this, "controlSamples").withOptionKey("control-samples")
				.labelled("Control Reads Track").describedAs("Control samples Reads Tracks.")
				.defaultsTo((ClcUrlBean) null)
				.inGroup(statisticsSettings)
				.allowedType(MatchTrack.class, new String[0]).allowedTypesDescription("Reads Tracks")
				.allowAddWhen(new SameGenomeAddConstraint())
				.allowAddWhen(CONTROL_TRACK_CONSTRAINT).done();

		// windowLength only matters when no window track is chosen; the checker disables it
		// otherwise.
		windowLength = Keys.newIntegerKey(diffMethCallerParams.windowLength).inGroup(windowThresholdsSettings)
				.describedAs("When no window track was choosen in the previous step for focusing the analysis, " +
						"examine differential methylation in windows of this fixed size.").done();
		minSampleCount = Keys.newIntegerKey(diffMethCallerParams.minSampleCount).inGroup(windowThresholdsSettings).done();

		minHighConfidenceSiteCoverage = Keys.newIntegerKey(diffMethCallerParams.minHighConfidenceSiteCoverage).inGroup(sampleThresholds).done();
		minHighConfidenceSiteCount = Keys.newIntegerKey(diffMethCallerParams.minHighConfidenceSiteCount).inGroup(sampleThresholds).done();
		// Put in the hidden group, so it is not displayed among the sample thresholds but is still
		// registered, reset and copied like the others.
		minMeanSiteCoverage = Keys.newDoubleKey(diffMethCallerParams.minMeanSiteCoverage).inGroup(ParameterGroup.HIDDEN).done();
		maxMeanSiteCoverage = Keys.newDoubleKey(diffMethCallerParams.maxMeanSiteCoverage).inGroup(sampleThresholds).done();

		// Every key declared in this class, including the inline output and reporting keys, must
		// be listed here to be defaulted and enumerated.
		keys = new KeyContainer(
				ignoreNonSpecificMatches, ignoreDuplicateMatches, ignoreBrokenPairs,
				read1SoftClip, read2SoftClip,
				methylationContextGroup, confirmMethylationContextsInReads,
				minStrandCoverage, windowTrack,
				reportUnmethylatedCytosines,
				statisticMode, maxPvalue, controlSamples, windowLength, minHighConfidenceSiteCoverage,
				minHighConfidenceSiteCount, minMeanSiteCoverage, maxMeanSiteCoverage, minSampleCount, outputCalledMethylationLevels, createReports
		);
	}

	/**
	 * The anonymous checker reads the outer keys' current values through get() on each call, and
	 * keeps applicationContext to resolve selected objects into ClcObject instances.
	 */
	@Override
	public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
		return new CachingKeyChecker(super.getAlgoParameters()) {


			@Override
			public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity)
					throws InterruptedException {
				// Under NO_TEST these keys are disabled before any other rule runs; for example,
				// with NO_TEST and no window track, windowLength is still reported disabled by
				// this first test.
				Set<Key<?>> noControlPossible = CreateSet.of(controlSamples, maxPvalue, windowLength,
						minHighConfidenceSiteCoverage, minHighConfidenceSiteCount,
						minMeanSiteCoverage, maxMeanSiteCoverage,
						minSampleCount);
				if (statisticMode.get() == StatisticMode.NO_TEST && noControlPossible.contains(key)) {
					return false;
				}

				// Past the NO_TEST test, controlSamples follows isControlSamplesEnabled, so
				// CHI_SQUARED also disables it.
				if (key == controlSamples) {
					return isControlSamplesEnabled();
				} else if (key == windowLength) {
					// A chosen window track makes the fixed length irrelevant, matching the TRACK
					// mode chosen in alignDifferentialMethylationCallerParameters.
					return windowTrack.get() == null;
				} else {
					return true;
				}
			}

			// Posts one warning on controlSamples for each resolved control object that
			// BisulfiteInputValidator rejects, so two such tracks give two warnings; the callers
			// run it only after the mode's sample counts pass.
			private void warnIfNotBisulfiteData(ParameterValidationHandler report) {
				for (ClcObject obj : controlSamples.getClcObjects(applicationContext)) {
					if (!BisulfiteInputValidator.isBisulfiteTrack(obj)) {
						report.postWarning("Selected mapping may not be bisulfite data-specific. Treat results with caution.", controlSamples);
					}
				}
			}

			@Override
			public void validate(Collection<? extends Key<?>> changedKeys, AlgoInputSelection input,
								 ParameterValidationHandler report, Activity activity) throws InterruptedException {

				// Each block below runs only when one of its keys is in changedKeys, so the
				// statistic-mode checks rerun only when statisticMode itself changed.
				String errorStr = "";
				if (changedKeys.contains(statisticMode)) {
					switch (statisticMode.get()) {
						case FISHER_EXACT:
							// Fails with no controls, or when the input is known and empty; while
							// the input is unknown only the control count decides. For example one
							// case and zero controls marks controlSamples missing and warns on
							// statisticMode.
							if (controlSamples.getAll().isEmpty() || (input.isInputKnown() && input.getAllInput().length == 0)) {
								errorStr = ERR_MSG_FISHER_TOO_FEW_INPUT_AND_CTRL;
								report.postMissingParameter(controlSamples);
								report.postWarning(errorStr, statisticMode);
							} else {
								warnIfNotBisulfiteData(report);
							}
							break;
						case CHI_SQUARED:
							// Only case input is counted here, since controls are disabled for
							// this mode; with input known, one case track fails. The message has
							// its leading "Statistic mode" removed and is posted both as invalid
							// parameter and as warning.
							if (input.isInputKnown() && (input.getAllInput().length < 2)) {
								errorStr = ERR_MSG_CHI_SQRD_TOO_FEW_INPUT.replace("Statistic mode", "");
								report.postInvalidParameter(errorStr, statisticMode);
								report.postWarning(errorStr, statisticMode);
							}
							break;
						case ANOVA:
							// Needs at least two controls always, and two cases once the input is
							// known; for example three cases and one control gives size 1 < 2, so
							// controlSamples is marked missing.
							if ((controlSamples.getAll().size() < 2) ||
								(input.isInputKnown() && input.getAllInput().length < 2)) {
								errorStr = ERR_MSG_ANOVA_TOO_FEW_INPUT_AND_CTRL;
								report.postMissingParameter(controlSamples);
								report.postWarning(errorStr, statisticMode);
							} else {
								warnIfNotBisulfiteData(report);
							}
							break;
						// NO_TEST and any other mode need no sample-count check here.
						default:
					}
				}

				if (changedKeys.contains(windowTrack)) {
					// A null window track is valid and means fixed windows; only a set value that
					// cannot be resolved in applicationContext counts as missing.
					if (windowTrack.get() != null && windowTrack.getClcObject(applicationContext) == null) {
						String msg = "Please choose a window track";
						report.postMissingParameter(windowTrack);
						report.postWarning(msg, windowTrack);
					}
				}

				if (changedKeys.contains(createReports) || changedKeys.contains(outputCalledMethylationLevels)) {

					// Under NO_TEST nothing else is produced, so turning both outputs off leaves
					// the run with no result and is flagged against both keys.
					if (statisticMode.get() == StatisticMode.NO_TEST && !createReports.get() && !outputCalledMethylationLevels.get()) {
						String msg = "No statistical test was selected so at least one of output options must be enabled.";
						report.postInconsistentParameters(msg, createReports, outputCalledMethylationLevels);
					}
				}
			}
		};
	}

	/**
	 * Controls apply to every mode except CHI_SQUARED and NO_TEST; for example FISHER_EXACT gives
	 * true.
	 */
	public boolean isControlSamplesEnabled() {
		return !statisticMode.get().equals(StatisticMode.CHI_SQUARED) && !statisticMode.get().equals(StatisticMode.NO_TEST);
	}

	@Override
	public void setToDefault() {
		// Delegates to the container, so only keys registered in the constructor are reset.
		keys.setToDefault();
	}

	/**
	 * A fixed string rather than one derived from getClass(), so moving or renaming this class
	 * leaves the key unchanged.
	 */
	public String getClassKey() {
		return "com.zalvevio.plugins.bisulfitesequencing.algo.CallMethylationLevelsParametersInterpreter";
	}

	@Override
	public Collection<Key<?>> getKeyObjects() {
		return keys.getKeys();
	}

	/**
	 * Returns the container's key set as strings, while getKeyObjects returns the Key objects
	 * themselves.
	 */
	public Set<String> getKeys() {
		return keys.getKeySet();
	}

	/**
	 * Copies the read filter, detection, window track and report settings into a methylation
	 * caller's parameters; call it after the values are final and before that caller runs. Being
	 * final, subclasses cannot change which values are passed on.
	 */
	public final void alignMethylationCallerParameters(MethylationCallerParameters target) {

		target.ignoreNonSpecificMatches.put(ignoreNonSpecificMatches.get());
		target.ignoreDuplicateMatches.put(ignoreDuplicateMatches.get());
		target.ignoreBrokenPairs.put(ignoreBrokenPairs.get());
		target.read1SoftClip.put(read1SoftClip.get());
		target.read2SoftClip.put(read2SoftClip.get());

		target.methylationContextGroup.put(methylationContextGroup.get());
		target.confirmMethylationContextsInReads.put(confirmMethylationContextsInReads.get());
		target.minStrandCoverage.put(minStrandCoverage.get());

		target.windowTrack.put(windowTrack.get());

		// The user's report choice maps onto a target key with a different name.
		target.outputMethylationReport.put(createReports.get());

	}

	/**
	 * Copies the test and threshold settings into the differential caller's parameters and derives
	 * its window mode from whether a window track is set.
	 */
	public final void alignDifferentialMethylationCallerParameters(DifferentialMethylationCallerParameters diffMethCallerParams) {

		diffMethCallerParams.windowTrack.put(windowTrack.get());
		// A non-null track gives TRACK, otherwise FIXED; windowLength is still copied in both
		// cases.
		diffMethCallerParams.windowMode.put(windowTrack.get() != null ? WindowMode.TRACK : WindowMode.FIXED);
		diffMethCallerParams.statisticMode.put(statisticMode.get());
		diffMethCallerParams.maxPvalue.put(maxPvalue.get());
		diffMethCallerParams.windowLength.put(windowLength.get());
		// The differential caller's minimum site coverage takes minStrandCoverage, so one user
		// setting drives both callers.
		diffMethCallerParams.minSiteCoverage.put(minStrandCoverage.get());
		diffMethCallerParams.minHighConfidenceSiteCoverage.put(minHighConfidenceSiteCoverage.get());
		diffMethCallerParams.minHighConfidenceSiteCount.put(minHighConfidenceSiteCount.get());
		diffMethCallerParams.minMeanSiteCoverage.put(minMeanSiteCoverage.get());
		diffMethCallerParams.maxMeanSiteCoverage.put(maxMeanSiteCoverage.get());
		diffMethCallerParams.minSampleCount.put(minSampleCount.get());

	}
}
