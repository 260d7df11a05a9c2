/*
 * Defines the settings of a differential-methylation caller as typed keys: a statistic mode with a
 * p-value cutoff, optional control tracks, per-site and per-sample coverage thresholds, a window
 * mode with either a fixed length or an annotation track, and per-window filters. Each key is
 * built during field initialization, with this interpreter passed in, and is placed in one of five
 * groups under two top-level steps. The constructor then gathers all fourteen keys into one
 * container, which backs key listing, defaults and key objects. The key checker built here
 * cross-checks keys: it warns when the chosen statistic lacks enough samples or track mode lacks a
 * track, and enables each mode-specific key only in its mode.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.differentialmethylation;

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
 * Interprets the wrapped algorithm parameters through the key fields below, which all read and
 * write those parameters.
 */
public class DifferentialMethylationCallerParameters extends AlgoParametersInterpreter {

    public DifferentialMethylationCallerParameters(AlgoParameters algoParameters) {
        super(algoParameters);
        // The constructor body runs after every field initializer, so each key listed here already
        // exists; a key left out of this array would be missed by getKeys, setToDefault and
        // getKeyObjects.
        keys = new KeyContainer(new Key[]{statisticMode, maxPvalue, controlSamples, minSiteCoverage,
                minHighConfidenceSiteCoverage, minHighConfidenceSiteCount, minMeanSiteCoverage,
                maxMeanSiteCoverage, windowMode, windowLength, windowTrack, minSampleCount,
                minMeanMethylationLevel, minFoldMethylationLevelDifference});
    }

    /**
     * Assigned once in the constructor and used by the listing and default methods at the end of
     * the class.
     */
    public final KeyContainer keys;

    /**
     * The enum of different methylation caller modes input
     */
    public enum StatisticMode implements Named, Described {

        /**
         * Enabling rule: control samples are enabled in this mode, and validation requires at
         * least one of them.
         */
        FISHER_EXACT(
                "Fisher exact",
                "Compares methylation-levels of a case/control sample-pair. Multiple case/control samples are merged before pair-wise comparison."),

        /**
         * Default statistic; control samples are disabled in this mode.
         */
        CHI_SQUARED(
                "Chi-squared",
                "Analyses the inter-individual methylation-level variability across cohort of samples. No controls supported."),

        /**
         * Validation requires at least two control samples and at least two input (case) tracks in
         * this mode.
         */
        ANOVA(
                "ANOVA",
                "Assesses differential methylation by comparing a case-sample group versus a control-sample group." +
                        " Requires at least two case-samples and two control-samples and is equivalent to a T-test of two groups."),

        /**
         * Control samples are disabled here as well, as in chi-squared mode.
         */
        NO_TEST(
                "No test",
                "No test will be performed and only methylation levels will be produced for each input sample."
        );

        /**
         * Display text returned through the Named and Described interfaces.
         */
        private final String name, description;

        StatisticMode(String name, String desctiption) {
            this.name = name;
            this.description = desctiption;
        }

        public String getName() {
            return this.name;
        }

        public String getDescription() {
            return this.description;
        }
    }

    //
    //  select groups
    //

    public final ParameterGroup firstStep = ParameterGroup.topLevel("Select comparison mode and sample thresholds","Select comparison mode and sample thresholds");
    /**
     * Field initializers run in textual order, so both top-level steps must stay above the child
     * groups that pass them to childOf; moved below, those groups would receive null.
     */
    public final ParameterGroup secondStep = ParameterGroup.topLevel("Select comparison windows and thresholds","Select comparison windows and thresholds");

    //
    //  First-step parameters
    //
    public final ParameterGroup statisticGroup = ParameterGroup.childOf(firstStep, "Statistic mode");
    public final ParameterGroup siteThresholdsGroup = ParameterGroup.childOf(firstStep, "Methylation-site thresholds");
    public final ParameterGroup sampleThresholdsGroup = ParameterGroup.childOf(firstStep, "Sample thresholds");
    //
    //  Second-step parameters
    //
    public final ParameterGroup windowModeGroup = ParameterGroup.childOf(secondStep, "Window mode");
    public final ParameterGroup windowThresholdsGroup = ParameterGroup.childOf(secondStep, "Window thresholds");

    //
    //  Step1: statistic mode
    //

    public final EnumKey<StatisticMode> statisticMode = Keys.newEnumKey(this, "statisticMode", StatisticMode.class)
            .withOptionKey("statistic-mode")
            .labelled("Statistic mode")
            .defaultsTo(StatisticMode.CHI_SQUARED)
            .inGroup(statisticGroup)
            .done();

    /**
     * Accepts 0.0 to 1.0 with both ends inclusive; the default 0.05 is the common significance
     * cutoff.
     */
    public final DoubleKey maxPvalue = Keys.newDoubleKey(this, "maxPvalue")
            .withOptionKey("max-pvalue")
            .labelled("Maximum p-value")
            .describedAs("Suppress output of windows with a higher p-value (i.e. low-signifance windows).")
            .defaultsTo(0.05)
            .minMax(0.0, true, 1.0, true)
            .inGroup(statisticGroup)
            .done();

    //
    //  Step1: control samples, ANOVA or Fisher
    //

    public final ClcObjectKey controlSamples = Keys.newClcObjectKey(this, "controlSamples")
            .withOptionKey("control-samples")
            .labelled("Control samples")
            .describedAs("Tracks containing methylation-levels from control samples.")
            .defaultsTo((ClcUrlBean) null)
            .inGroup(statisticGroup)
            .allowedType(FeatureTrack.class)
            .allowedTypesDescription("Control samples")
            .allowAddWhen(new SameGenomeAddConstraint())
            .allowAddWhen(CONTROL_TRACK_CONSTRAINT)
            .done();

    /**
     * Being static, this is initialized when the class loads, before any instance field, so the
     * controlSamples key above can use it even though it is declared later.
     */
    private final static SelectionAddConstraint CONTROL_TRACK_CONSTRAINT = new SelectionAddConstraint() {
        @Override
        public void check(ClcObject[] existing, ClcObject[] always_null, ClcObject element, Target<String> error) {
            // A non-null message from the input validator rejects the element with that text; the
            // duplicate check runs only when the validator accepted it.
            String message = MethylationInputValidator.validateInput(element);
            if (message != null) {
                error.put(message);
            } else if (existing != null && ArrayTools.indexOf(existing, element) != -1) {
                error.put("This track was already chosen as case-sample!");
            }
        }
    };

    //
    //  Step1: site thresholds
    //

    public final IntegerKey minSiteCoverage = Keys.newIntegerKey(this, "minSiteCoverage")
            .withOptionKey("min-site-coverage")
            .labelled("Minimum site coverage")
            .describedAs("Skip methylation sites (cytosines) with lower coverage.")
            .defaultsTo(1)
            .minMax(1, Integer.MAX_VALUE)
            .inGroup(siteThresholdsGroup)
            .done();

    /**
     * Unlike minSiteCoverage, which sits in the site group, this and the next three keys belong to
     * the sample-thresholds group.
     */
    public final IntegerKey minHighConfidenceSiteCoverage = Keys.newIntegerKey(this, "minHighConfidenceSiteCoverage")
            .withOptionKey("min-high-confidence-site-coverage")
            .labelled("Minimum high-confidence site-coverage")
            .describedAs("A site (cytosine) with at least this coverage is considered a high confidence site.")
            .defaultsTo(1)
            .minMax(1, Integer.MAX_VALUE)
            .inGroup(sampleThresholdsGroup)
            .done();

    /**
     * Accepts 1 to Integer.MAX_VALUE; the default 1 requires at least one high-confidence site per
     * sample and window.
     */
    public final IntegerKey minHighConfidenceSiteCount = Keys.newIntegerKey(this, "minHighConfidenceSiteCount")
            .withOptionKey("min-high-confidence-site-count")
            .labelled("Minimum high-confidence site-count")
            .describedAs("Exclude sample from current window, if it has fewer high-confidence methylation-sites (cytosines).")
            .defaultsTo(1)
            .minMax(1, Integer.MAX_VALUE)
            .inGroup(sampleThresholdsGroup)
            .done();

    /**
     * The lower bound 0.0 is inclusive and Double.MAX_VALUE is exclusive; the default 0.0 is the
     * lowest value allowed.
     */
    public final DoubleKey minMeanSiteCoverage = Keys.newDoubleKey(this, "minMeanSiteCoverage")
            .withOptionKey("min-mean-site-coverage")
            .labelled("Minimum mean site coverage")
            .describedAs("Exclude sample from current window, if it has a lower mean site (cytosine) coverage.")
            .defaultsTo(0.0)
            .minMax(0.0, true, Double.MAX_VALUE, false)
            .inGroup(sampleThresholdsGroup)
            .done();

    /**
     * Same range and default as the minimum mean coverage key above.
     */
    public final DoubleKey maxMeanSiteCoverage = Keys.newDoubleKey(this, "maxMeanSiteCoverage")
            .withOptionKey("max-mean-site-coverage")
            .labelled("Maximum mean site coverage")
            .describedAs("Exclude sample from current window, if it has a higher mean site (cytosine) coverage.")
            .defaultsTo(0.0)
            .minMax(0.0, true, Double.MAX_VALUE, false)
            .inGroup(sampleThresholdsGroup)
            .done();

    //
    //  Window mode
    //
    public enum WindowMode implements Named, Described {
        /**
         * Selecting this mode enables windowLength and disables windowTrack in isEnabled.
         */
        FIXED("Windows of fixed length",
                "Examines differential methylation in windows of fixed length."),

        /**
         * Selecting this mode enables windowTrack, disables windowLength, and makes validation
         * demand a resolvable track.
         */
        TRACK("Windows from annotation track",
                "Examines differential methylation in regions defined by this track.");

        private final String name, description;

        WindowMode(String name, String message) {
            this.name = name;
            this.description = message;
        }

        public String getName() {
            return this.name;
        }

        public String getDescription() {
            return this.description;
        }
    }

    public final EnumKey<WindowMode> windowMode = Keys.newEnumKey(this, "windowMode", WindowMode.class)
            .withOptionKey("window-mode")
            .labelled("Window mode")
            .defaultsTo(WindowMode.FIXED)
            .inGroup(windowModeGroup)
            .done();

    /**
     * Window length from 10 to 10000, default 1000; only enabled while the window mode is FIXED.
     */
    public final IntegerKey windowLength = Keys.newIntegerKey(this,"windowLength")
            .withOptionKey("window-length")
            .labelled("Window length")
            .describedAs("Examines differential methylation in windows of this length.")
            .defaultsTo(1000)
            .minMax(10,10000)
            .inGroup(windowModeGroup)
            .done();

    //
    // Window track mode
    //
    public final ClcObjectKey windowTrack = Keys.newClcObjectKey(this, "windowTrack")
            .withOptionKey("window-track")
            .labelled("Window track")
            .describedAs(WindowMode.TRACK.getDescription())
            .defaultsTo((ClcUrlBean) null)
            .withMultiplicity(1, Integer.MAX_VALUE)
            .inGroup(windowModeGroup)
            .allowedType(FeatureTrack.class)
            .allowedTypesDescription("Window track")
            .allowAddWhen(new SingleElementAddConstraint())
            .allowAddWhen(new SameGenomeAddConstraint())
            .done();

    //
    //  Window thresholds
    //
    public final IntegerKey minSampleCount = Keys.newIntegerKey(this, "minSampleCount")
            .withOptionKey("min-sample-count")
            .labelled("Minimum number of samples")
            .describedAs("Skip window, if fewer case-samples and fewer control-samples.")
            .defaultsTo(1)
            .minMax(1, Integer.MAX_VALUE)
            .inGroup(windowThresholdsGroup)
            .done();

    /**
     * A level between 0.0 and 1.0, both inclusive; the default 0.0 sets the lowest level allowed.
     */
    public final DoubleKey minMeanMethylationLevel = Keys.newDoubleKey(this, "minMeanMethylationLevel")
            .withOptionKey("min-mean-methylation-level")
            .labelled("Minimum mean methylation-level")
            .describedAs("Skip window, if no contributing sample (case of control) has a higher mean methylation-level.")
            .defaultsTo(0.0)
            .minMax(0.0, true, 1.0, true)
            .inGroup(windowThresholdsGroup)
            .done();

    /**
     * Fold difference of at least 1.0 (inclusive, up to Double.MAX_VALUE); the default 1.0 sets
     * the lowest allowed fold.
     */
    public final DoubleKey minFoldMethylationLevelDifference = Keys.newDoubleKey(this, "minFoldMethylationLevelDifference")
            .withOptionKey("min-fold-methylation-level-difference")
            .labelled("Minimum fold methylation-level difference")
            .describedAs("Skip window, if no sample-pair has a higher fold-methylation-difference.")
            .defaultsTo(1.0)
            .minMax(1.0, true, Double.MAX_VALUE, true)
            .inGroup(windowThresholdsGroup)
            .done();

    /**
     * The returned checker reads the current key values each time it runs, and keeps appContext so
     * validate can resolve the window track object.
     */
    @Override
    public KeyChecker createKeyChecker(ApplicationContext appContext) {
        // A CachingKeyChecker over this interpreter's parameters, overriding the validation and
        // enabling rules.
        return new CachingKeyChecker(getAlgoParameters()) {
            @Override
            public void validate(
                    Collection<? extends Key<?>> keys,
                    AlgoInputSelection inputSelection,
                    ParameterValidationHandler validationHandler,
                    Activity activity) throws InterruptedException {
                // Fisher mode with an empty control list fails here, for example when the user
                // keeps the default null control selection.
                if (statisticMode.get().equals(StatisticMode.FISHER_EXACT)  &&
                        controlSamples.getAll().isEmpty()) {

                    // The message names the mode by its display name, e.g. "'Fisher exact'
                    // requires at least one control sample."
                    String statMode = String.format("'%s' requires at least one control sample.", StatisticMode.FISHER_EXACT.getName());
                    // The control key is flagged as missing, while the explanatory warning is
                    // attached to the statistic-mode key that caused the requirement.
                    validationHandler.postMissingParameter(controlSamples);
                    validationHandler.postWarning(statMode, statisticMode);
                }

                if (statisticMode.get().equals(StatisticMode.ANOVA)) {
                    // Either count below two triggers the warning: two control tracks with a
                    // single case input still fail, as does one control with many case inputs.
                    if (controlSamples.getAll().size() < 2 || inputSelection.getAllInput().length < 2) {
                        String msg = String.format("'%s' requires at least two case- and two control-samples.", StatisticMode.ANOVA.getName());
                        validationHandler.postMissingParameter(controlSamples);
                        validationHandler.postWarning(msg, statisticMode);
                    }
                }

                // A null result from getClcObject means no track could be resolved in this
                // application context, so TRACK mode has no regions to use.
                if (windowMode.get().equals(WindowMode.TRACK) && windowTrack.getClcObject(appContext) == null) {
                    String trackMissing = "Please choose a window track";
                    validationHandler.postMissingParameter(windowTrack);
                    validationHandler.postWarning(trackMissing, windowTrack);
                }
            }

            @Override
            public boolean isEnabled(
                    Key<?> key,
                    AlgoInputSelection inputSelection,
                    Activity activity) throws InterruptedException {
                // Keys are matched by their key string, not by object identity.
                if (key.getKey().equals(controlSamples.getKey())) {
                    // Returns true for FISHER_EXACT and ANOVA and false for CHI_SQUARED and
                    // NO_TEST, matching the modes that use controls.
                    if (statisticMode.get().equals(StatisticMode.FISHER_EXACT)) {
                        return true;
                    } else if (statisticMode.get().equals(StatisticMode.ANOVA)) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (key.getKey().equals(windowLength.getKey())) {
                    // Window length applies only to FIXED mode; with TRACK selected it is
                    // disabled.
                    return windowMode.get().equals(WindowMode.FIXED);
                } else return !key.getKey().equals(windowTrack.getKey()) || windowMode.get().equals(WindowMode.TRACK);
            }
        };
    }

    /**
     * Returns the container's key set rather than building one, so it reflects exactly the keys
     * gathered in the constructor.
     */
    public Set<String> getKeys() {
        return this.keys.getKeySet();
    }

    @Override
    public void setToDefault() {
        // Resetting goes through the container, so every key registered in the constructor returns
        // to its defaultsTo value.
        keys.setToDefault();
    }

    public String getClassKey() {
        // The class key is a fixed string, not derived from this class's runtime name, so moving
        // or renaming the class does not change it.
        return "com.zalvevio.plugins.bisulfitesequencing.algo.DifferentialMethylationCallerParameters";
    }

    @Override
    public List<Key<?>> getKeyObjects() {
        // Returns the same key objects that the constructor placed in the container.
        return keys.getKeys();
    }
}
