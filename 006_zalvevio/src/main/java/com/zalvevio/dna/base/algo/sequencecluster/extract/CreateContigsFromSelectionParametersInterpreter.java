/*
 * Turns an AlgoParameters store into the parameter set for building contigs from a selection. All
 * read-match filter settings are handled by one ExtractSequencesParameterHelper. The constructor
 * creates that helper for this interpreter and has it register its keys in the private container.
 * Because of that, setToDefault, getKeyObjects and getKeys all work on the helper's keys. Every
 * getter and setter below passes straight through to the helper.
 */
package com.zalvevio.dna.base.algo.sequencecluster.extract;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.gene.base.algo.extract.ExtractSequencesParameterHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CreateContigsFromSelectionParametersInterpreter extends AlgoParametersInterpreter {

    /**
     * Holds only the keys the helper adds in the constructor; nothing else registers keys here.
     */
    private final KeyContainer keys = new KeyContainer();

    private final ExtractSequencesParameterHelper helper;

    public CreateContigsFromSelectionParametersInterpreter(AlgoParameters algoParameters) {
        super(algoParameters);

        // The helper takes this interpreter, so it can only be built after super has stored the
        // parameters. It must also exist before its keys are added to the container on the next
        // line.
        helper = new ExtractSequencesParameterHelper(this);

        helper.addToKeyContainer(keys);
    }

    public String getClassKey() {
        return "CreateContigsFromSelection";
    }

    @Override
    public void setToDefault() {
        // Resets every key the helper registered, which covers every flag exposed by the accessors
        // below.
        keys.setToDefault();
    }

    @Override
    public List<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    public Set<String> getKeys() {
        // Returns a new HashSet, so callers can change the result without touching the container's
        // own key set.
        return new HashSet<>(keys.getKeySet());
    }

    public ExtractSequencesParameterHelper getHelper() {
        return helper;
    }

    public boolean isUniqueMatches() {
        return helper.isUniqueMatches();
    }

    public boolean isMultiMatches() {
        return helper.isMultiMatches();
    }

    public boolean isPerfectMatches() {
        return helper.isPerfectMatches();
    }

    public boolean isNonperfectMatches() {
        return helper.isNonperfectMatches();
    }

    public void setNonperfectMatches(boolean value) {
        helper.setNonperfectMatches(value);
    }

    public boolean isPairedMatches() {
        return helper.isPairedMatches();
    }

    public boolean isSplicedMatches() {
        return helper.isSplicedMatches();
    }

    public boolean isNonSplicedMatches() {
        return helper.isNonSplicedMatches();
    }

    public boolean isSingleMatches() {
        return helper.isSingleMatches();
    }

    public boolean isBrokenPairMatches() {
        return helper.isBrokenPairMatches();
    }

    public boolean isOnlyMatchingReadPairs() {
        return helper.isOnlyMatchingReadPairs();
    }

    public void setOnlyMatchingReadPairs(boolean value) {
        helper.setOnlyMatchingReadPairs(value);
    }

    public boolean isForward() {
        return helper.isForward();
    }

    public void setForward(boolean value) {
        helper.setForward(value);
    }

    public boolean isReverse() {
        return helper.isReverse();
    }

    public void setReverse(boolean value) {
        helper.setReverse(value);
    }
}
