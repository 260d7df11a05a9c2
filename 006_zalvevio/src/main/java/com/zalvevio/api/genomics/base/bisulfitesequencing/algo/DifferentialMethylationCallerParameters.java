/*
 * Defines the parameter set of a differential methylation caller: each setting is a key built with
 * a fluent builder, placed in one of the parameter groups under two top-level steps, and
 * registered in a key container by the constructor. The container then serves key lookup, defaults
 * and the key list. A key checker created per application context switches keys on or off from the
 * current statistic and window modes, and validates combinations that single keys cannot check
 * alone. The control-sample key reuses the methylation-track test of the input checker through a
 * selection constraint, so a control must be a pure methylation track and must not already be a
 * case input.
 */
package com.zalvevio.api.genomics.base.bisulfitesequencing.algo;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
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
import com.zalvevio.api.base.algorithm.selection.SingleElementAddConstraint;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Every key field is built in an instance initializer that passes this to the builder, so the keys
 * exist before the constructor body runs and can be gathered into the container there.
 */
public class DifferentialMethylationCallerParameters extends AlgoParametersInterpreter {
    /**
     * Holds the same key objects as the public fields; getKeys, setToDefault and getKeyObjects all
     * act through it, so a new key must be added both as a field and to the constructor's list.
     */
    public final KeyContainer keys;
    // top level groups
    public final ParameterGroup firstStep = ParameterGroup.topLevel("Select comparison mode and sample thresholds", "Select comparison mode and sample thresholds");
    /**
     * The two top-level groups split the settings into per-sample thresholds first and per-window
     * thresholds second; the child groups below attach to one of them.
     */
    public final ParameterGroup secondStep = ParameterGroup.topLevel("Select comparison windows and thresholds", "Select comparison windows and thresholds");

    public final ParameterGroup statisticGroup = ParameterGroup.childOf(firstStep, "Statistic mode");
    public final ParameterGroup siteThresholdsGroup = ParameterGroup.childOf(firstStep, "Methylation-site thresholds");
    public final ParameterGroup sampleThresholdsGroup = ParameterGroup.childOf(firstStep, "Sample thresholds");

    public final ParameterGroup windowModeGroup = ParameterGroup.childOf(secondStep, "Window mode");
    public final ParameterGroup windowThresholdsGroup = ParameterGroup.childOf(secondStep, "Window thresholds");

    // statistic
    public enum StatisticMode implements Named, Described {
        /**
         * Only this mode and ANOVA enable the control-sample key in the key checker; this one also
         * needs at least one control to pass validation.
         */
        FISHER_EXACT("Fisher exact", "Compares methylation-levels of a case/control sample-pair. Multiple case/control samples are merged before pair-wise comparison."),
        CHI_SQUARED("Chi-squared", "Analyses the inter-individual methylation-level variability across cohort of samples. No controls supported."),
        /**
         * Validation enforces the two-and-two minimum stated here by counting both the selected
         * controls and the algorithm's case inputs.
         */
        ANOVA("ANOVA", "Assesses differential methylation by comparing a case-sample group versus a control-sample group. Requires at least two case-samples and two control-samples and is equivalent to a T-test of two groups."),
        NO_TEST("No test", "No test will be performed and only methylation levels will be produced for each input sample.");

        /**
         * getName returns this display label, not the constant's identifier, which stays available
         * through Enum.name().
         */
        private final String name;
        private final String description;
        StatisticMode(String name, String description) {
            this.name = name;
            this.description = description;
        }
        @Override
        public String getName() { return name; }

        @Override
        public String getDescription() { return description; }
    }
    /**
     * The default CHI_SQUARED leaves the control-sample key disabled until the user picks
     * FISHER_EXACT or ANOVA.
     */
    public final EnumKey<StatisticMode> statisticMode = Keys.newEnumKey(this, "statisticMode", StatisticMode.class)
            .withOptionKey("statistic-mode")
            .labelled("Statistic mode")
            .defaultsTo(StatisticMode.CHI_SQUARED)
            .inGroup(statisticGroup).done();

    // maxPvalue
    public final DoubleKey maxPvalue = Keys.newDoubleKey(this, "maxPvalue")
            .withOptionKey("max-pvalue")
            .labelled("Maximum p-value")
            .describedAs("Suppress output of windows with a higher p-value (i.e. low-signifance windows).")
            .defaultsTo(0.05)
            .minMax(0, true, 1, true)
            .inGroup(statisticGroup).done();

    // Control samples
    public final ClcObjectKey controlSamples = Keys.newClcObjectKey(this, "controlSamples")
            .withOptionKey("control-samples")
            .labelled("Control samples")
            .describedAs("Tracks containing methylation-levels from control samples.")
            .defaultsTo((ClcUrlBean)null)
            .inGroup(statisticGroup)
            .allowedType(FeatureTrack.class)
            .allowedTypesDescription("Control samples")
            .allowAddWhen(new SameGenomeAddConstraint())
            .allowAddWhen(CONTROL_TRACK_CONSTRAINT)
            .done();
    /**
     * This static constant is referenced by the controlSamples initializer above it; static fields
     * are set when the class initializes, before any instance initializer runs, so the reference
     * is never null there.
     */
    private static final SelectionAddConstraint CONTROL_TRACK_CONSTRAINT = new SelectionAddConstraint() {
        // prevents including cases as controls
        @Override
        public void check(ClcObject[] inputObjects, ClcObject[] currentSelectedObjects, ClcObject candidateObject, Target<String> errorMessages) {
            // The track-type test runs first, so a candidate that is not a pure methylation track
            // gets only the type message and is never compared with the cases.
            String errMsg = DifferentialMethylationCallerInputChecker.checkMethylationTrackType(candidateObject);
            if (errMsg != null) {
                // Posting a message to the target is the only way this constraint reports a
                // rejection; when nothing is posted, the candidate is accepted.
                errorMessages.put(errMsg);
            }
            else if (inputObjects != null && ArrayTools.indexOf(inputObjects, candidateObject) != -1) {
                // Reached when the candidate is a valid methylation track found among the case
                // inputs; a null inputObjects array skips this check entirely.
                errorMessages.put("This track was already chosen as case-sample!");
            }
        }
    };

    // minSiteCoverage
    public final IntegerKey minSiteCoverage = Keys.newIntegerKey(this, "minSiteCoverage")
            .withOptionKey("min-site-coverage")
            .labelled("Minimum site coverage")
            .describedAs("Skip methylation sites (cytosines) with lower coverage.")
            .defaultsTo(1)
            .minMax(1, Integer.MAX_VALUE)
            .inGroup(siteThresholdsGroup).done();

    // minHighConfidenceSiteCoverage
    public final IntegerKey minHighConfidenceSiteCoverage = Keys.newIntegerKey(this, "minHighConfidenceSiteCoverage")
            .withOptionKey("min-high-confidence-site-coverage")
            .labelled("Minimum high-confidence site-coverage")
            .describedAs("A site (cytosine) with at least this coverage is considered a high confidence site.")
            .defaultsTo(1)
            .minMax(1, Integer.MAX_VALUE)
            .inGroup(sampleThresholdsGroup).done();

    // minHighConfidenceSiteCount
    public final IntegerKey minHighConfidenceSiteCount = Keys.newIntegerKey(this, "minHighConfidenceSiteCount")
            .withOptionKey("min-high-confidence-site-count")
            .labelled("Minimum high-confidence site-count")
            .describedAs("Exclude sample from current window, if it has fewer high-confidence methylation-sites (cytosines).")
            .defaultsTo(1)
            .minMax(1, Integer.MAX_VALUE)
            .inGroup(sampleThresholdsGroup).done();

    // minMeanSiteCoverage
    public final DoubleKey minMeanSiteCoverage = Keys.newDoubleKey(this, "minMeanSiteCoverage")
            .withOptionKey("min-mean-site-coverage")
            .labelled("Minimum mean site coverage")
            .describedAs("Exclude sample from current window, if it has a lower mean site (cytosine) coverage.")
            .defaultsTo(0.0)
            .minMax(0, true, Double.MAX_VALUE, false)
            .inGroup(sampleThresholdsGroup).done();

    // maxMeanSiteCoverage
    public final DoubleKey maxMeanSiteCoverage = Keys.newDoubleKey(this, "maxMeanSiteCoverage")
            .withOptionKey("max-mean-site-coverage")
            .labelled("Maximum mean site coverage")
            .describedAs("Exclude sample from current window, if it has a higher mean site (cytosine) coverage.")
            .defaultsTo(0.0)
            .minMax(0, true, Double.MAX_VALUE, false)
            .inGroup(sampleThresholdsGroup).done();

    // Window mode
    public enum WindowMode implements Named, Described {
        /**
         * FIXED enables only windowLength, and TRACK enables only windowTrack, through isEnabled
         * in the key checker.
         */
        FIXED("Windows of fixed length", "Examines differential methylation in windows of fixed length."),
        TRACK("Windows from annotation track", "Examines differential methylation in regions defined by this track.");

        private final String name;
        private final String description;
        WindowMode(String name, String description) {
            this.name = name;
            this.description = description;
        }
        @Override
        public String getName() { return name; }

        @Override
        public String getDescription() { return description; }
    }

    /**
     * With the default FIXED, windowTrack is disabled and the track check in validate does not
     * fire.
     */
    public final EnumKey<WindowMode> windowMode = Keys.newEnumKey(this, "windowMode", WindowMode.class)
            .withOptionKey("window-mode")
            .labelled("Window mode")
            .defaultsTo(WindowMode.FIXED)
            .inGroup(windowModeGroup).done();

    // window length
    public final IntegerKey windowLength = Keys.newIntegerKey(this, "windowLength")
            .withOptionKey("window-length")
            .labelled("Window length")
            .describedAs("Examines differential methylation in windows of this length.")
            .defaultsTo(1000)
            .minMax(10, 10000)
            .inGroup(windowModeGroup).done();

    // windowTrack
    public final ClcObjectKey windowTrack = Keys.newClcObjectKey(this, "windowTrack")
            .withOptionKey("window-track")
            .labelled("Window track")
            .describedAs(WindowMode.TRACK.getDescription())
            .defaultsTo((ClcUrlBean)null)
            .withMultiplicity(1, Integer.MAX_VALUE)
            .inGroup(windowModeGroup)
            .allowedType(FeatureTrack.class)
            .allowedTypesDescription("Window track")
            .allowAddWhen(new SingleElementAddConstraint())
            .allowAddWhen(new SameGenomeAddConstraint())
            .done();

    // min samples
    public final IntegerKey minSampleCount = Keys.newIntegerKey(this, "minSampleCount")
            .withOptionKey("min-sample-count")
            .labelled("Minimum number of samples")
            .describedAs("Skip window, if fewer case-samples and fewer control-samples.")
            .defaultsTo(1)
            .minMax(1, Integer.MAX_VALUE)
            .inGroup(windowThresholdsGroup).done();

    // minMeanMethylationLevel
    public final DoubleKey minMeanMethylationLevel = Keys.newDoubleKey(this, "minMeanMethylationLevel")
            .withOptionKey("min-mean-methylation-level")
            .labelled("Minimum mean methylation-level")
            .describedAs("Skip window, if no contributing sample (case of control) has a higher mean methylation-level.")
            .defaultsTo(0.0)
            .minMax(0, true, 1.0, true)
            .inGroup(windowThresholdsGroup).done();

    // minFoldMethylationLevelDifference
    public final DoubleKey minFoldMethylationLevelDifference = Keys.newDoubleKey(this, "minFoldMethylationLevelDifference")
            .withOptionKey("min-fold-methylation-level-difference")
            .labelled("Minimum fold methylation-level difference")
            .describedAs("Skip window, if no sample-pair has a higher fold-methylation-difference.")
            .defaultsTo(1.0)
            .minMax(1.0, true,  Double.MAX_VALUE, true)
            .inGroup(windowThresholdsGroup).done();


    /**
     * Java runs the field initializers after super returns and before the next statement, so every
     * key passed to the container below is already built.
     */
    public DifferentialMethylationCallerParameters(AlgoParameters algoParameters) {
        super(algoParameters);
        // This list must name every key field; a key left out keeps its builder default but is not
        // reset by setToDefault or returned by getKeys and getKeyObjects.
        keys = new KeyContainer(statisticMode,
                maxPvalue,
                controlSamples,
                minSiteCoverage,
                minHighConfidenceSiteCoverage,
                minHighConfidenceSiteCount,
                minMeanSiteCoverage,
                maxMeanSiteCoverage,
                windowMode,
                windowLength,
                windowTrack,
                minSampleCount,
                minMeanMethylationLevel,
                minFoldMethylationLevelDifference);
    }


    /**
     * The returned checker is an anonymous class that reads the outer key fields live, so each
     * call sees the current parameter values rather than a snapshot.
     */
    @Override
    public KeyChecker createKeyChecker(ApplicationContext applicationContext) {
        // CachingKeyChecker is built on the same AlgoParameters this interpreter wraps; only
        // isEnabled and validate are overridden here.
        return new CachingKeyChecker(getAlgoParameters()) {
            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
                // Keys are matched by their string key rather than by object identity, so a
                // different Key instance with the same name is treated the same way.
                if (key.getKey().equals(controlSamples.getKey())) {
                    // Controls are disabled for CHI_SQUARED and NO_TEST; for example, with the
                    // default CHI_SQUARED this returns false for controlSamples.
                    if (!statisticMode.get().equals(StatisticMode.FISHER_EXACT) && !statisticMode.get().equals(StatisticMode.ANOVA)) {
                        return false;
                    }
                }
                else if (key.getKey().equals(windowLength.getKey())) {
                    // Window length only applies to fixed-length windows; in TRACK mode the key is
                    // disabled.
                    if (!windowMode.get().equals(WindowMode.FIXED)) {
                        return false;
                    }
                }
                else if (key.getKey().equals(windowTrack.getKey())) {
                    // Mirrors the windowLength branch, so exactly one of windowLength and
                    // windowTrack is enabled for any window mode.
                    if (!windowMode.get().equals(WindowMode.TRACK)) {
                        return false;
                    }
                }

                // Any key not named in the branches above, and any named key whose mode condition
                // holds, stays enabled.
                return true;
            }

            // All three checks run on every call, whatever keys are passed, and each failing check
            // both marks a key as missing and posts a warning, so more than one problem can be
            // reported at once.
            @Override
            public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
                // An empty control list fails the Fisher test; one control is enough to pass.
                if (statisticMode.get().equals(StatisticMode.FISHER_EXACT) && controlSamples.getAll().isEmpty()) {
                    String message = String.format("'%s' requires at least one control sample.", StatisticMode.FISHER_EXACT.getName());
                    // The missing mark goes to controlSamples while the warning is attached to
                    // statisticMode, which points the user at both settings.
                    handler.postMissingParameter(controlSamples);
                    handler.postWarning(message, statisticMode);
                }

                // Fails when either side has fewer than two samples: three cases with one control
                // fail, and so do one case with four controls; two and two pass.
                if (statisticMode.get().equals(StatisticMode.ANOVA) && (controlSamples.getAll().size() < 2 || input.getAllInput().length < 2)) {
                    String message = String.format("'%s' requires at least two case- and two control-samples.", StatisticMode.ANOVA.getName());
                    handler.postMissingParameter(controlSamples);
                    handler.postWarning(message, statisticMode);
                }

                // The check fails when no window track is set, and also when a set track cannot be
                // resolved to an object in this application context.
                if (windowMode.get().equals(WindowMode.TRACK) && windowTrack.getClcObject(applicationContext) == null) {
                    String message = "Please choose a window track";
                    handler.postMissingParameter(windowTrack);
                    handler.postWarning(message, windowTrack);
                }
            }
        };
    }


    /**
     * Returns the key names from the container, not the Key objects; use getKeyObjects for those.
     */
    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    @Override
    public void setToDefault() {
        // Resets only the keys registered in the container, each to its builder default.
        keys.setToDefault();
    }

    /**
     * The identifier is a fixed string, so it does not follow this class if the class is renamed
     * or moved to another package.
     */
    public String getClassKey() {
        return "com.zalvevio.plugins.bisulfitesequencing.algo.DifferentialMethylationCallerParameters";
    }

    @Override
    public List<Key<?>> getKeyObjects() {
        // Returns the same Key instances as the public fields, taken from the container.
        return keys.getKeys();
    }
}
