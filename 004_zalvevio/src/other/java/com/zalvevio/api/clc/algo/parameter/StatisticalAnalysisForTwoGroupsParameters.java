/*
 * Defines the parameters for a two-group statistical analysis. It adds a mandatory control-group
 * key of expression data and a thread-count key to the inherited keys. Its key checker asks the
 * enclosing superclass whether a key is enabled. Validation runs the superclass validation, then
 * each enabled key's own validation, then a control-versus-input consistency check when the
 * control key is among the validated keys and input is known.
 * enrichHistoryEntryWithRelevantParameters reuses the same checker on a wrapped input array, so
 * only enabled keys reach the history entry.
 */
package com.zalvevio.api.clc.algo.parameter;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class StatisticalAnalysisForTwoGroupsParameters extends StatisticalAnalysisForRnaParameters {

    public static final int UNRELIABLE_GROUP_SIZE = 1;
    private final ParameterGroup top = ParameterGroup.topLevel("settings", "Settings");

    private final ParameterGroup controlSettingsGroup =
            ParameterGroup.childOf(top, "Control group setup");

    /**
     * Mandatory key that accepts only ExpressionData objects. It is set on the command line
     * through "control-expression-tracks" and shown under "Control group setup", a child of the
     * top-level "Settings" group.
     */
    public ClcObjectKey controlGroup =
            Keys.newClcObjectKey(this, "Control group expression tag provider").
                allowedTypes(ExpressionData.class).
                withOptionKey("control-expression-tracks").
                labelled("Control group expressions").
                describedAs("Select control group expressions").
                inGroup(controlSettingsGroup).
                mandatory().
                done();

        public final IntegerKey availableThreadsKey = AvailableThreadsParameters.newAvailableThreadsKey(this);

        public StatisticalAnalysisForTwoGroupsParameters(AlgoParameters algoParameters) {
            super(algoParameters);
            // The control key goes in through addKeysFirst and the thread key through addKeys,
            // into the inherited keys collection that setToDefault, getKeys, getKeyObjects and
            // enrichHistoryEntry also use.
            keys.addKeysFirst(controlGroup);
            keys.addKeys(availableThreadsKey);
        }

        @Override
        public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
            return new CachingKeyChecker(getAlgoParameters()){
                @Override
                public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
                    // The qualified super call reaches the superclass's isEnabled, not any
                    // override declared in this class.
                    return StatisticalAnalysisForTwoGroupsParameters.super.isEnabled(key, input, activity);
                }

                @Override
                public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
                    // The superclass validation runs first and gets only the keys and the handler,
                    // before any per-key check here.
                    StatisticalAnalysisForTwoGroupsParameters.super.validate(keys, handler);
                    for (Key key : keys) {
                        boolean enabled = isEnabled(key, input, activity);
                        // Disabled keys get neither their own validation nor the control-group
                        // check.
                        if (!enabled)
                            continue;

                        key.validateCurrent(handler, applicationContext);
                        if(keys.contains(controlGroup)) {
                            // When no input is selected yet, the control check is skipped, because
                            // it needs the input objects to compare against.
                            if (!input.isInputKnown()) {
                                continue;
                            }

                            validateControlGroups(input, handler);
                        }
                    }
                }

                // Returns quietly when there are no controls or no inputs. It warns when there is
                // exactly one control and one input. It then compares every control against the
                // first input only: both must agree on being a Track, and they must have the same
                // view string. Example: the first input is a Track, and the second control is not.
                // The first control passes, the second posts "must be all tracks or not tracks",
                // and the method returns, so at most one inconsistency is reported.
                private void validateControlGroups(AlgoInputSelection input, ParameterValidationHandler handler) {
                    List clcObjects = controlGroup.getClcObjects(applicationContext);
                    if (clcObjects == null || clcObjects.isEmpty()) {
                        return;
                    }

                    ClcObject[] allInput = input.getAllInput();
                    if (allInput.length == 0) {
                        return;
                    }

                    // Only the one-control, one-input case warns; two controls with one input pass
                    // without a warning.
                    if (clcObjects.size() == 1 && allInput.length == 1) {
                        handler.postWarning("No replicates are provided. P-values will be unreliable.", controlGroup);
                    }

                    // The cast throws ClassCastException if the first input is not ExpressionData,
                    // so inputs are expected to be expression data.
                    ExpressionData controlTrack0 = (ExpressionData) allInput[0];
                    String view = controlTrack0.getView();
                    for (ClcObject obj : (List<ClcObject>)clcObjects) {
                        ExpressionData track = (ExpressionData) obj;
                        // Recomputed on each pass but always describes the first input, the
                        // reference every control is checked against.
                        boolean inputIsTrack = controlTrack0 instanceof Track;
                        boolean controlIsTrack = track instanceof Track;
                        if (inputIsTrack != controlIsTrack) {
                            handler.postInconsistentParameters("Inputs and controls must be all tracks or not tracks", controlGroup);
                            return;
                        }
                        if (!view.equals(track.getView())) {
                            handler.postInconsistentParameters("Inputs and controls must be views on the same level", controlGroup);
                            return;
                        }
                    }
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

        /**
         * Returns a fixed identifier string, not this class's own name.
         */
        public String getClassKey() {
            return "com.zalvevio.main.base.algo.experiment.RnaSeqAnalysisForTwoGroupsParameters";
        }

        public void enrichHistoryEntry(HistoryEntry he) {
            keys.enrichHistoryEntry(he);
        }

    public void enrichHistoryEntryWithRelevantParameters(HistoryEntry he, ApplicationContext applicationContext, final ClcObject[] inputs) {
        // A new checker is built per call, so nothing cached by an earlier checker carries over.
        KeyChecker keyChecker = createKeyChecker(applicationContext);
        AlgoInputSelection input = asAlgoInputSelection(inputs);
        try {
            for(Key key : getKeyObjects()) {
                // NullActivity is passed because no progress reporting or cancellation is needed
                // for this check.
                boolean enabled = keyChecker.isEnabled(key, input, NullActivity.INSTANCE);
                if(enabled)
                    key.enrichHistoryEntry(he);
            }
        } catch (InterruptedException e) {
            // interruption stops enriching; the entry keeps what was added so far
        }
    }

    /**
     * Wraps a plain array as an input selection with no channels. Input counts as known only when
     * the array is non-null and non-empty. getAllInput returns the array as given, possibly null,
     * but validateControlGroups reads it only after isInputKnown is true. Any getInputOn call
     * throws IllegalArgumentException because no channel exists.
     */
    private static AlgoInputSelection asAlgoInputSelection(final ClcObject[] inputs) {
        return new AlgoInputSelection() {
            @Override
            public boolean isInputKnown() {
                return inputs != null && inputs.length > 0;
            }

            @Override
            public ClcObject[] getAllInput() {
                return inputs;
            }

            public List<ChannelDescription<? extends ClcObject>> getInputChannels() {
                return Collections.emptyList();
            }

            public ClcObject[] getInputOn(ChannelDescription<? extends ClcObject> description) {
                throw new IllegalArgumentException("Unknown channel " + description);
            }
        };
    }
}
