/*
 * Gathers the settings for methylation calling and differential methylation testing into one
 * parameter set. Most keys reuse definitions from MethylationCallerParameters and
 * DifferentialMethylationCallerParameters and are placed into this interpreter's UI groups. The
 * constructor registers every key in a KeyContainer, which handles defaults and key listing.
 * createKeyChecker returns a checker that turns keys on or off from the chosen statistic mode and
 * window track, and checks sample counts and output choices. After that, the two align methods
 * copy the chosen values into caller parameter objects, which then carry the settings this
 * interpreter holds.
 */
package com.zalvevio.api.genomics.base.bisulfitesequencing.algo;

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
import com.zalvevio.api.genomics.base.bisulfitesequencing.algo.tools.methylationcalling.MethylationCallerInputChecker;
import com.zalvevio.api.genomics.base.bisulfitesequencing.algo.tools.methylationcalling.MethylationCallerParameters;
import com.zalvevio.api.genomics.base.bisulfitesequencing.algo.tools.methylationcontext.MethylationContextGroup;

import java.util.Collection;
import java.util.Set;

public class CallMethylationLevelsParametersInterpreter extends AlgoParametersInterpreter {

    /**
     * These messages are built once, when the class loads, from each mode's display name. validate
     * strips the leading "Statistic mode" from the chi-squared message before posting it.
     */
    public static final String ERR_MSG_FISHER_TOO_FEW_INPUT_AND_CTRL = String.format("Statistic mode '%s' requires at least one control sample.", DifferentialMethylationCallerParameters.StatisticMode.FISHER_EXACT.getName());
    public static final String ERR_MSG_ANOVA_TOO_FEW_INPUT_AND_CTRL = String.format("Statistic mode '%s' requires at least two case- and two control-samples.", DifferentialMethylationCallerParameters.StatisticMode.ANOVA.getName());
    public static final String ERR_MSG_CHI_SQRD_TOO_FEW_INPUT = String.format("Statistic mode '%s' requires at least two case-samples.", DifferentialMethylationCallerParameters.StatisticMode.CHI_SQUARED.getName());

    /**
     * Holds the keys listed at the end of the constructor. setToDefault, getKeyObjects and getKeys
     * all read this container, so a key left out of that list is neither reset nor listed.
     */
    private final KeyContainer keys;

    public final BooleanKey confirmMethylationContextsInReads;
    public final ClcObjectKey windowTrack, controlSamples;
    public final EnumKey<MethylationContextGroup> methylationContextGroup;
    public final IntegerKey minStrandCoverage, windowLength, read1SoftClip, read2SoftClip,
            minSampleCount, minHighConfidenceSiteCoverage, minHighConfidenceSiteCount;
    public final BooleanKey ignoreNonSpecificMatches, ignoreDuplicateMatches,ignoreBrokenPairs;
    public final DoubleKey minMeanSiteCoverage, maxMeanSiteCoverage;
    public final EnumKey<DifferentialMethylationCallerParameters.StatisticMode> statisticMode;

    public final DoubleKey maxPvalue;

    /**
     * Blocks a track from being added as a control when the same object is already among the main
     * inputs. For example, picking input track A again as a control posts the error. When
     * inputObjects is null, no check is made and nothing is posted.
     */
    private static final SelectionAddConstraint CONTROL_TRACK_CONSTRAINT = new SelectionAddConstraint() {
        @Override
        public void check(final ClcObject[] inputObjects, final ClcObject[] currentSelectedObjects, final ClcObject candidateObject, final Target<String> errorMessages) {
            if (inputObjects != null && ArrayTools.indexOf(inputObjects, candidateObject) != -1) {
                errorMessages.put("This Reads Track was already chosen as input!");
            }
        }
    };

    /**
     * Field initializers run after super() and before the constructor body, so these groups
     * already exist when the constructor assigns keys to them. Textual order matters too:
     * reportUnmethylatedCytosines below refers to methylationReportingSettings, which must be
     * declared above it.
     */
    private final ParameterGroup methylationCallSettings = ParameterGroup.topLevel("methylation call settings",
                    "Methylation call settings");
    private final ParameterGroup
            methylationDetection = ParameterGroup.childOf(methylationCallSettings,
            "Methylation detection"),
            readFilter = ParameterGroup.childOf(methylationCallSettings,
                    "Read filter"), methylationReportingSettings = ParameterGroup.childOf(methylationCallSettings,
            "Methylation reporting");

    /**
     * The second top-level group holds the test-related keys. isEnabled switches off most of them
     * when no statistical test is chosen.
     */
    private final ParameterGroup diffMethCallSettings = ParameterGroup.topLevel("statistical tests and thresholds settings",
                    "Statistical tests and thresholds settings");
    private final ParameterGroup  statisticsSettings=ParameterGroup.childOf(diffMethCallSettings,
            "Statistical test"),
            windowThresholdsSettings=ParameterGroup.childOf(diffMethCallSettings,
            "Window thresholds"),
            sampleThresholds=ParameterGroup.childOf(diffMethCallSettings,
            "Sample thresholds");


    /**
     * These three keys are owned by this interpreter, unlike the constructor's keys, which derive
     * from the caller parameter objects. By default reports are off and the levels track is on.
     * validate rejects the case where both outputs are off under NO_TEST.
     */
    public final BooleanKey
            createReports = Keys.newBooleanKey(this, "output-reports").
            defaultsTo(false).
            labelled("Create methylation reports").
            describedAs("Create reports from methylation calling").
            inGroup(ParameterGroup.OUTPUT_OPTIONS).
            done(),
            outputCalledMethylationLevels = Keys.newBooleanKey(this, "output-methylation-levels").
                    defaultsTo(true).
                    labelled("Create track of methylated cytosines").
                    describedAs("Output track of methylated cytosines. One track for each sample (cases and controls) will be created.").
                    inGroup(ParameterGroup.OUTPUT_OPTIONS).
                    done(),
            reportUnmethylatedCytosines=Keys.newBooleanKey(this, "report-unmethylated").
            defaultsTo(false).
            labelled("Report unmethylated cytosines").
            describedAs("Report both methylated and unmethylated cytosines in the optional methylation levels track. Detection of differentially methylated regions is unaffected.").
            inGroup(methylationReportingSettings).
            done();





    /**
     * Both caller parameter objects wrap the same AlgoParameters as this interpreter. Each derived
     * key starts from the matching key in one of them and is given a group here, and in a few
     * cases a new description. Only controlSamples and the three field keys are defined from
     * scratch.
     */
    public CallMethylationLevelsParametersInterpreter(AlgoParameters parameters) {
        super(parameters);
        final MethylationCallerParameters methCallerParameters = new MethylationCallerParameters(parameters);
        final DifferentialMethylationCallerParameters diffMethylationCallerParameters=new DifferentialMethylationCallerParameters(parameters);
        methylationContextGroup = Keys.newEnumKey(methCallerParameters.methylationContextGroup).inGroup(methylationDetection).done();
        confirmMethylationContextsInReads = Keys.newBooleanKey(methCallerParameters.confirmMethylationContextsInReads).inGroup(methylationDetection).done();
        minStrandCoverage = Keys.newIntegerKey(methCallerParameters.minStrandCoverage).inGroup(methylationDetection).done();
        windowTrack = Keys.newClcObjectKey(methCallerParameters.windowTrack).inGroup(methylationDetection).describedAs("Only call differential methylation in regions defined by this feature track").done();
        ignoreNonSpecificMatches = Keys.newBooleanKey(methCallerParameters.ignoreNonSpecificMatches).inGroup(readFilter).done();
        ignoreDuplicateMatches = Keys.newBooleanKey(methCallerParameters.ignoreDuplicateMatches).inGroup(readFilter).done();
        ignoreBrokenPairs = Keys.newBooleanKey(methCallerParameters.ignoreBrokenPairs).inGroup(readFilter).done();
        read1SoftClip = Keys.newIntegerKey(methCallerParameters.read1SoftClip).inGroup(readFilter).done();
        read2SoftClip = Keys.newIntegerKey(methCallerParameters.read2SoftClip).inGroup(readFilter).done();
        statisticMode=Keys.newEnumKey(diffMethylationCallerParameters.statisticMode).inGroup(statisticsSettings).done();
        maxPvalue=Keys.newDoubleKey(diffMethylationCallerParameters.maxPvalue).inGroup(statisticsSettings).done();
        // Control tracks must be MatchTrack objects, and the default is no selection. A candidate
        // must pass both add constraints: SameGenomeAddConstraint, and the check that it is not
        // already a main input.
        controlSamples = Keys.newClcObjectKey(this, "controlSamples").withOptionKey("control-samples").labelled("Control Reads Track").describedAs("Control samples Reads Tracks.").
                defaultsTo((ClcUrlBean) null).inGroup(statisticsSettings).
                allowedType(MatchTrack.class).
                allowedTypesDescription("Reads Tracks").
                allowAddWhen(new SameGenomeAddConstraint()).
                allowAddWhen(CONTROL_TRACK_CONSTRAINT).done();
        // isEnabled enables this only while no window track is set.
        // alignDifferentialMethylationCallerParameters uses the same test to choose FIXED window
        // mode.
        windowLength=Keys.newIntegerKey(diffMethylationCallerParameters.windowLength).inGroup(windowThresholdsSettings).describedAs("When no window track was choosen in the previous step for focusing the analysis, examine differential methylation in windows of this fixed size.").done();
        minSampleCount=Keys.newIntegerKey(diffMethylationCallerParameters.minSampleCount).inGroup(windowThresholdsSettings).done();
        minHighConfidenceSiteCoverage=Keys.newIntegerKey(diffMethylationCallerParameters.minHighConfidenceSiteCoverage).inGroup(sampleThresholds).done();
        minHighConfidenceSiteCount=Keys.newIntegerKey(diffMethylationCallerParameters.minHighConfidenceSiteCount).inGroup(sampleThresholds).done();
        // Placed in the hidden group, so it has no visible control. It stays in the key container,
        // so it is still reset by setToDefault and copied to the differential parameters.
        minMeanSiteCoverage=Keys.newDoubleKey(diffMethylationCallerParameters.minMeanSiteCoverage).inGroup(ParameterGroup.HIDDEN).done();
        maxMeanSiteCoverage=Keys.newDoubleKey(diffMethylationCallerParameters.maxMeanSiteCoverage).inGroup(sampleThresholds).done();

        // reportUnmethylatedCytosines is listed here even though neither align method copies it.
        keys = new KeyContainer(ignoreNonSpecificMatches, ignoreDuplicateMatches, ignoreBrokenPairs, read1SoftClip, read2SoftClip,
                methylationContextGroup, confirmMethylationContextsInReads, minStrandCoverage, windowTrack, reportUnmethylatedCytosines,
                statisticMode,maxPvalue,controlSamples,windowLength, minHighConfidenceSiteCoverage, minHighConfidenceSiteCount,
                minMeanSiteCoverage, maxMeanSiteCoverage, minSampleCount, outputCalledMethylationLevels, createReports);
    }

    @Override
    public KeyChecker createKeyChecker(ApplicationContext applicationContext) {
        // The anonymous checker keeps applicationContext from the enclosing call. It uses it to
        // resolve control samples and the window track into objects.
        return new CachingKeyChecker(super.getAlgoParameters()) {

            // Posts one warning for each control that fails the bisulfite check, so three
            // non-bisulfite controls produce three warnings on controlSamples.
            private void checkBisulfiteControls(ParameterValidationHandler handler) {
                for (ClcObject control : controlSamples.getClcObjects(applicationContext)) {
                    if (!MethylationCallerInputChecker.isMappingBisulfite(control)) {
                        handler.postWarning("Selected mapping may not be bisulfite data-specific. Treat results with caution.", controlSamples);
                    }
                }
            }

            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection algoInputSelection, Activity activity) throws InterruptedException {
                // Under NO_TEST, the eight test-related keys are disabled and all other keys are
                // enabled. For any other mode, controlSamples and windowLength follow their own
                // rules. For example, under NO_TEST with no window track, windowLength is still
                // disabled because it is in the set.
                if (statisticMode.get()==DifferentialMethylationCallerParameters.StatisticMode.NO_TEST){
                    Set<Key<?>>deactivatedKeys=CreateSet.of(controlSamples, maxPvalue,
                            windowLength, minHighConfidenceSiteCoverage,
                            minHighConfidenceSiteCount, minMeanSiteCoverage,
                            maxMeanSiteCoverage, minSampleCount);
                   // Any key outside the set, including outputs and read filters, stays enabled
                   // under NO_TEST.
                   return !deactivatedKeys.contains(key) ;
                }
                else if (key == controlSamples) {
                    // Under a mode other than NO_TEST, this is false only for CHI_SQUARED.
                    return isControlSamplesEnabled();
                } else if (key==windowLength) {
                    // window length only applies when no window track is chosen
                   return windowTrack.get()==null;
                }

                else return true;
            }

            @Override
            public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection algoInputSelection, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
                // Sample-count checks run only when statisticMode is among the keys being
                // validated. Changing only the controls does not re-run them here.
                if (keys.contains(statisticMode)) {
                    String errorMessage = "";
                    switch(statisticMode.get()) {
                        case NO_TEST:
                            break;
                        case FISHER_EXACT:
                            // The input count counts only when the selection is known, but an
                            // empty control list always fails. With one input and zero controls,
                            // controls are marked missing and a warning is posted. Otherwise each
                            // control is checked for bisulfite data.
                            if ((algoInputSelection.isInputKnown() && algoInputSelection.getAllInput().length == 0) ||
                                    controlSamples.getAll().isEmpty()) {
                                errorMessage = ERR_MSG_FISHER_TOO_FEW_INPUT_AND_CTRL;
                                handler.postMissingParameter(controlSamples);
                                handler.postWarning(errorMessage, statisticMode);
                            } else {
                                checkBisulfiteControls(handler);
                            }
                            break;
                        case ANOVA:
                            // ANOVA needs at least two controls, and, when the input is known, at
                            // least two inputs. For example, three inputs with one control fails.
                            // Two inputs with two controls passes on to the bisulfite check.
                            if ((algoInputSelection.isInputKnown() && algoInputSelection.getAllInput().length < 2) ||
                                    controlSamples.getAll().size() < 2) {
                                errorMessage = ERR_MSG_ANOVA_TOO_FEW_INPUT_AND_CTRL;
                                handler.postMissingParameter(controlSamples);
                                handler.postWarning(errorMessage, statisticMode);
                            } else {
                                checkBisulfiteControls(handler);
                            }
                            break;
                        case CHI_SQUARED:
                            // Chi-squared does not look at controls, and it gives no error while
                            // the input selection is unknown. With one known input, the stripped
                            // message is posted both as an invalid parameter and as a warning.
                            if (algoInputSelection.isInputKnown() && algoInputSelection.getAllInput().length < 2) {
                                errorMessage = ERR_MSG_CHI_SQRD_TOO_FEW_INPUT.replace("Statistic mode", "");
                                handler.postInvalidParameter(errorMessage, statisticMode);
                                handler.postWarning(errorMessage, statisticMode);
                            }
                            break;
                    }
                }
                if (keys.contains(windowTrack)){
                    // Fires only when a window track reference is set but does not resolve to an
                    // object in the current context. A null reference means fixed windows and is
                    // accepted.
                    if (windowTrack.get()!=null &&windowTrack.getClcObject(applicationContext) == null){
                        final String errorMessage= "Please choose a window track";
                        handler.postMissingParameter(windowTrack);
                        handler.postWarning(errorMessage, windowTrack);
                    }
                }
                if (keys.contains(createReports) || keys.contains(outputCalledMethylationLevels)) {
                    // Without a test, no differential output is made, so one of the two outputs
                    // must stay on. Turning off both reports and the levels track under NO_TEST
                    // posts an inconsistency naming both keys.
                    if (statisticMode.get() == DifferentialMethylationCallerParameters.StatisticMode.NO_TEST && !createReports.get() && !outputCalledMethylationLevels.get()) {
                        handler.postInconsistentParameters("No statistical test was selected so at least one " +
                                "of output options must be enabled.", createReports, outputCalledMethylationLevels);
                    }
                }
            }
        };
    }

    /**
     * Public, and also used by isEnabled. Controls are enabled only for modes that compare against
     * them, meaning any mode other than CHI_SQUARED and NO_TEST.
     */
    public boolean isControlSamplesEnabled() {
        return !statisticMode.get().equals(DifferentialMethylationCallerParameters.StatisticMode.CHI_SQUARED)
        && !statisticMode.get().equals(DifferentialMethylationCallerParameters.StatisticMode.NO_TEST);
    }

    @Override
    public void setToDefault() {
        // Resets only the keys held in the container.
        keys.setToDefault();
    }

    /**
     * Returns a fixed string rather than one derived from getClass, so renaming or moving this
     * class does not change the key.
     */
    public String getClassKey() {
        return "com.zalvevio.plugins.bisulfitesequencing.algo.CallMethylationLevelsParametersInterpreter";
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        // Returns the key objects from the container, in the order they were registered.
        return keys.getKeys();
    }

    public Set<String> getKeys() {
        // Returns the keys' string names rather than the key objects.
        return keys.getKeySet();
    }

    /**
     * Copies read-filter, context and window-track settings into p. The createReports flag becomes
     * p's outputMethylationReport. Call this after validation, because it copies values as they
     * are, with no checks.
     */
    public final void alignMethylationCallerParameters(MethylationCallerParameters p){
        p.ignoreNonSpecificMatches.put(ignoreNonSpecificMatches.get());
        p.ignoreDuplicateMatches.put(ignoreDuplicateMatches.get());
        p.ignoreBrokenPairs.put(ignoreBrokenPairs.get());
        p.read1SoftClip.put(read1SoftClip.get());
        p.read2SoftClip.put(read2SoftClip.get());
        p.methylationContextGroup.put(methylationContextGroup.get());
        p.confirmMethylationContextsInReads.put(confirmMethylationContextsInReads.get());
        p.minStrandCoverage.put(minStrandCoverage.get());
        p.windowTrack.put(windowTrack.get());
        p.outputMethylationReport.put(createReports.get());
    }
    /**
     * windowMode is derived, not stored: TRACK when a window track reference is set, otherwise
     * FIXED. For example, a null window track with windowLength 1000 gives FIXED mode with length
     * 1000.
     */
    public final void alignDifferentialMethylationCallerParameters(DifferentialMethylationCallerParameters p){
        p.windowTrack.put(windowTrack.get());
        p.windowMode.put(windowTrack.get()!=null?DifferentialMethylationCallerParameters.WindowMode.TRACK: DifferentialMethylationCallerParameters.WindowMode.FIXED);
        p.statisticMode.put(statisticMode.get());
        p.maxPvalue.put(maxPvalue.get());
        p.windowLength.put(windowLength.get());
        // The differential caller's minimum site coverage reuses the strand coverage value from
        // the methylation detection group; it has no key of its own.
        p.minSiteCoverage.put(minStrandCoverage.get());
        p.minHighConfidenceSiteCoverage.put(minHighConfidenceSiteCoverage.get());
        p.minHighConfidenceSiteCount.put(minHighConfidenceSiteCount.get());
        p.minMeanSiteCoverage.put(minMeanSiteCoverage.get());
        p.maxMeanSiteCoverage.put(maxMeanSiteCoverage.get());
        p.minSampleCount.put(minSampleCount.get());

    }
}
