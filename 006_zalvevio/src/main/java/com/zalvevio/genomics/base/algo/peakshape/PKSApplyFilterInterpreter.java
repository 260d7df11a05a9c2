/*
 * Holds the parameters of the apply-filter algorithm: an optional filter object, a p-value cutoff
 * and a switch for the score track, all gathered in one key container. The checker that
 * createKeyChecker returns runs the interpreter's general validation. When the filter key is among
 * the keys being checked and a filter is set, it also checks the filter against the current input
 * selection.
 */
package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.clc.algo.peakshape.PKSFacade;
import com.zalvevio.api.clc.algo.peakshape.PKSTools;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;
import java.util.Set;

public final class PKSApplyFilterInterpreter extends AlgoParametersInterpreter {

    ParameterGroup topLevelGroup = ParameterGroup.topLevel("peak-shape", "Peak shape parameters");
    ParameterGroup parametersGroup = ParameterGroup.childOf(topLevelGroup, "Peak calling");

    /**
     * Wraps a set of algo AlgoParameters and gives typed access.
     *
     * @param algoParameters the AlgoParameters to wrap with an interpreter
     */
    public PKSApplyFilterInterpreter(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    @Override
    public void setToDefault() {
        keyContainer.setToDefault();
    }

    public String getClassKey() {
        return ("peak-shape-apply-filter-interpreter");
    }

    public Set<String> getKeys() {
        return (keyContainer.getKeySet());
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return (keyContainer.getKeys());
    }

    /**
     * Only saveScore is left out of history, because the algorithm sets it from channel use rather
     * than from a user choice.
     */
    public Set<String> getKeysToIgnoreInHistory() {
        return CreateSet.of(saveScore.getUniqueKey());
    }

    /**
     * A multiplicity of 0..1 together with optional() lets this stay empty; calculate then derives
     * a Gaussian filter from the input data.
     */
    public final ClcObjectKey filter = Keys.newClcObjectKey(this, "filter")
        .labelled("Peak shape filter")
        .describedAs("Peak shape filter to apply to the data. If no filter is specified, a filter is derived from the input data")
        .allowedType(PKSTools.PKS_FILTER_CLASS)
        .allowedTypesDescription("Peak shape filter")
        .inGroup(parametersGroup)
        .withMultiplicity(0, 1)
        .optional()
        .done();

    /**
     * The upper bound here is 0.5 with the flag true, tighter than the bound of 1 in the other
     * interpreter; the default is 0.05.
     */
    public final DoubleKey pval = Keys.newDoubleKey(this, "p-value")
        .labelled("Maximum P-value for peak calling")
        .inGroup(parametersGroup)
        .withMultiplicity(1, 1)
        .minMax(0, false, 0.5, true)
        .defaultsTo(0.05)
        .done();

    /**
     * The unique key is "save-score", and the algorithm overwrites its value in
     * alignParametersToChannelUse.
     */
    public final BooleanKey saveScore = Keys
        .newBooleanKey(this, "save-score")
        .labelled("Save peak shape score graph track")
        .describedAs("Saves a GraphTrack with the peak shape score at each genomic position.")
        .inGroup(ParameterGroup.OUTPUT_OPTIONS)
        .defaultsTo(false)
        .mandatory()
        .done();

    /**
     * Built after the three keys so that none of them is still null when passed in.
     */
    private final KeyContainer keyContainer
        = new KeyContainer(filter, pval, saveScore);

    @Override
    public KeyChecker createKeyChecker(ApplicationContext applicationContext) {
        // The checker validates everything first, then cross-checks the filter only when the
        // filter key is among the keys asked for.
        return new CachingKeyChecker(getAlgoParameters()) {
            @Override
            public void validate(
                Collection<? extends Key<?>> keys,
                AlgoInputSelection input,
                ParameterValidationHandler handler,
                Activity activity) throws InterruptedException {
                PKSApplyFilterInterpreter.this.validate(handler, applicationContext, activity);
                for (Key<?> key : keys) {
                    // Matches by key string and skips the check when no filter is chosen.
                    if (key.getKey().equals(filter.getKey()) && filter.get() != null) {
                        ClcObject[] inputs = input.getAllInput();
                        // With no input selection available yet, the consistency check is skipped
                        // instead of failing.
                        if (inputs != null) {
                            PKSFacade.getInstance().checkFilterParameterConsistent(
                                filter.getClcObject(applicationContext), inputs, handler, filter);
                        }
                    }
                }
            }

            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
                // Every key stays enabled whatever the input or the other values.
                return true;
            }
        };
    }

}
