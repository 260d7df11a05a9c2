/*
 * Defines the settings for filtering variant calls by minimum frequency, forward/reverse balance
 * and average base quality, each paired with an on/off switch, plus a thread count. The
 * constructor registers every key in one shared KeyContainer, which backs setToDefault and both
 * key listings. The checker built by createKeyChecker enables each threshold only while its switch
 * is on. During validation it inspects one feature of a known feature-track input for the
 * annotations the balance and quality filters read, then always runs the interpreter's own
 * validate.
 */
package com.zalvevio.api.genomics.base.gis.parameter;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MarginalCallsFilterParameters extends AlgoParametersInterpreter {

    public static final String FREQUENCY_THRESHOLD_LABEL = "Minimum frequency (%)";

    private final ParameterGroup topGroup = ParameterGroup.topLevel("references", "Filter options");
    private final ParameterGroup filterGroup = ParameterGroup.childOf(topGroup, "Filter options");

    /**
     * Single registry of this object's keys; setToDefault, getKeyObjects and getKeys all delegate
     * to it, so a key missing from the constructor's addKeys call is neither listed nor reset.
     */
    protected final KeyContainer keys = new KeyContainer();
    public final void setToDefault() {
        keys.setToDefault();
    }

    @Override
    public final List<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    @Override
    public final Set<String> getKeys() {
        // Copies the container's names into a new HashSet, so callers that change the returned set
        // leave the container untouched.
        return new HashSet<String>(keys.getKeySet());
    }

    /**
     * Expressed in percent, so the inclusive range is 0 to 100; the default of 2.0 removes
     * variants seen at under 2%.
     */
    public final DoubleKey frequencyThreshold = (DoubleKey)(
        Keys.newDoubleKey(this, "FREQ_KEY_THRESHOLD")
            .withOptionKey("freq-threshold")
            .defaultsTo(2.0)
            .minMax(0.0, true, 100.0, true)
            .labelled(FREQUENCY_THRESHOLD_LABEL)
            .describedAs("Remove variants that have a frequency below this threshold.")
            .mandatory().inGroup(this.filterGroup)
    ).done();


    /**
     * A perfectly even forward/reverse split gives 0.5, which is why the range stops there; the
     * default 0.05 removes only strongly one-sided variants.
     */
    public final DoubleKey forwardReverseBalanceThreshold = (DoubleKey)(
        Keys.newDoubleKey(this, "FWD_REV_BALANCE_KEY_THRESHOLD")
            .withOptionKey("fwd-rev-balance-threshold")
            .defaultsTo(0.05)
            .minMax(0.0, true, 0.5, true)
            .labelled("Minimum forward/reverse balance")
            .describedAs("Remove variants that have a forward/reverse balance below this threshold. " +
                "Note that an equal distribution of forward and reverse reads would result in a balance of " +
                String.format("%.1f", 0.5) + ", " +
                "and a completely skewed distribution would result in a balance of 0."
            )
            .mandatory().inGroup(this.filterGroup)
    ).done();

    /**
     * Only a lower bound of 0 is supplied here; the upper bound is passed as null.
     */
    public final DoubleKey avgQualityThreshold = (DoubleKey)(
        Keys.newDoubleKey(this, "AVG_QUAL_KEY_THRESHOLD")
            .withOptionKey("avg-quality-threshold")
            .defaultsTo(20.0)
            .minMax(0.0, true, null, true)
            .labelled("Minimum average base quality")
            .describedAs("Remove variants that have an average base quality below this threshold.")
            .mandatory().inGroup(this.filterGroup)
    ).done();

    /**
     * The key name doubles as a display string; its value decides whether frequencyThreshold is
     * enabled in the key checker below.
     */
    public final BooleanKey isFrequencyThreshold = (BooleanKey)(
        Keys.newBooleanKey(this, "Variant frequency")
            .withOptionKey("apply-freq-threshold")
            .defaultsTo(true)
            .inGroup(this.filterGroup)
    ).done();

    public final BooleanKey isForwardReverseBalanceThreshold = (BooleanKey)(
        Keys.newBooleanKey(this, "Forward/reverse balance")
            .withOptionKey("apply-fwd-rev-balance-threshold")
            .defaultsTo(true)
            .inGroup(this.filterGroup)
    ).done();

    public final BooleanKey isAvgQualityThreshold = (BooleanKey)(
        Keys.newBooleanKey(this, "Average base quality")
            .withOptionKey("apply-avg-quality-threshold")
            .defaultsTo(true)
            .inGroup(this.filterGroup)
    ).done();

    public final IntegerKey threadCount = AvailableThreadsParameters.newAvailableThreadsKey(this);


    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.refiners.VariationFrequencyFilterParameters";
    }


    public MarginalCallsFilterParameters(AlgoParameters algoParameters) {
        super(algoParameters);
        // Each switch is listed next to the threshold it controls.
        keys.addKeys(
            isFrequencyThreshold, frequencyThreshold,
            isForwardReverseBalanceThreshold, forwardReverseBalanceThreshold,
            isAvgQualityThreshold, avgQualityThreshold,

            threadCount
        );
    }

    @Override
    public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
        return new CachingKeyChecker(this.getAlgoParameters()) {
            @Override public boolean isEnabled(
                Key<?> key, AlgoInputSelection selection, Activity activity
            ) throws InterruptedException {
                // Keys are matched by object identity against this instance's fields. With
                // isFrequencyThreshold set to false, frequencyThreshold reports disabled, while
                // the switches themselves, threadCount and any other key fall through to true.
                if (key == frequencyThreshold) {
                    return (boolean)isFrequencyThreshold.get();

                } else if (key == forwardReverseBalanceThreshold) {
                    return (boolean)isForwardReverseBalanceThreshold.get();

                } else if (key == avgQualityThreshold) {
                    return (boolean)isAvgQualityThreshold.get();
                }
                return true;
            }

            @Override public void validate(
                Collection<? extends Key<?>> keys, AlgoInputSelection selection,
                ParameterValidationHandler handler, Activity activity
            ) throws InterruptedException {
                // With no known input the annotation checks are skipped, but the general
                // validation at the end still runs.
                if (selection.isInputKnown()) {
                    ClcObject[] inputs = selection.getAllInput();
                    // Only the first feature of the first chromosome is inspected for the needed annotations
                    if (inputs[0] instanceof FeatureTrack) {
                        FeatureTrack track = (FeatureTrack) inputs[0];
                        Genome genome = track.getGenome();
                        // Only the first chromosome's tracklet is read; if its cursor has no
                        // features, hasNext is false and no annotation warning is posted.
                        FeatureTracklet tracklet = track.getTracklet(genome.chromosome(0));
                        TrackCursor<Feature> tc = tracklet.getCursor();
                        if (tc.hasNext()) {
                            Feature feature = (Feature) tc.next().get();
                            // A warning needs both conditions: the switch must be among the keys
                            // being validated and switched on. With the balance switch off, a
                            // missing balance annotation produces no message.
                            if (keys.contains(isForwardReverseBalanceThreshold) && (boolean)isForwardReverseBalanceThreshold.get()) {
                                postWarningForKeyIfAnnotationIsMissing(handler, feature, isForwardReverseBalanceThreshold, "Forward/reverse balance");
                            }

                            if (keys.contains(isAvgQualityThreshold) && (boolean)isAvgQualityThreshold.get()) {
                                postWarningForKeyIfAnnotationIsMissing(handler, feature, isAvgQualityThreshold, "Average quality");
                            }
                        }
                    }
                }
                // Runs for every input, including unknown or non-track input, after any annotation
                // messages have been posted.
                MarginalCallsFilterParameters.this.validate(handler, applicationContext, activity);
            }

            private void postWarningForKeyIfAnnotationIsMissing(
                ParameterValidationHandler handler, Feature feature, Key<?> key, String expectedAnnotationKey
            ) {
                // The lookup uses the display names passed in ("Forward/reverse balance", "Average
                // quality"). A null value counts as missing, and so does any value whose string
                // form contains "-". The message is attached to the switch key rather than to its
                // threshold key.
                Object annotationValue = feature.getFirstAnnotation(expectedAnnotationKey);
                if (annotationValue == null || String.valueOf(annotationValue).contains("-")) {
                    handler.postInvalidParameter("Input does not contain " + expectedAnnotationKey + " annotations", key);
                }
            }
        };
    }
}
