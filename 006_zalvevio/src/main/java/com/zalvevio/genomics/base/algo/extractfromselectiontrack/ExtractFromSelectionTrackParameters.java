/*
 * Interprets algorithm parameters for the selection-based read extraction by delegating every
 * filter and overlap setting to an ExtractReadsParameterHelper. The helper registers its keys into
 * this interpreter's KeyContainer. That container then serves defaults and the key lists, so the
 * helper and container together hold the whole parameter set.
 */
package com.zalvevio.genomics.base.algo.extractfromselectiontrack;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.genomics.base.algo.extractoverlappingreads.ExtractReadsBasedOnOverlapParameters;
import com.zalvevio.api.genomics.base.algo.extractoverlappingreads.ExtractReadsParameterHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExtractFromSelectionTrackParameters extends AlgoParametersInterpreter {

    private final ExtractReadsParameterHelper helper;

    /**
     * The keys field is declared below, but its initializer runs right after super returns and
     * before this body, so keys is non-null when the helper adds its keys.
     */
    public ExtractFromSelectionTrackParameters(AlgoParameters algoParameters) {
        super(algoParameters);

        helper = new ExtractReadsParameterHelper(this, null, "Selected region");
        helper.addToKeyContainer(keys);
    }
    private final KeyContainer keys = new KeyContainer();

    /**
     * Fixed string identifying this interpreter; it equals the fully qualified class name.
     */
    public String getClassKey() {
        return "com.zalvevio.genomics.base.algo.extractfromselectiontrack.ExtractFromSelectionTrackParameters";
    }

    @Override
    public void setToDefault() {
        // Resets every key the helper registered.
        keys.setToDefault();
    }

    @Override
    public List<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    public Set<String> getKeys() {
        // Returns a copy, so changes by the caller do not touch the container's key set.
        return new HashSet<>(keys.getKeySet());
    }

    /**
     * The overlap type and its key, label and migration message all come straight from the helper.
     */
    public ExtractReadsBasedOnOverlapParameters.OverlapType getOverlapType() {
        return helper.getOverlapType();
    }

    public void setOverlapType(ExtractReadsBasedOnOverlapParameters.OverlapType overlapType) {
        helper.setOverlapType(overlapType);
    }

    public String getOverlapTypeUniqueKey() {
        return helper.getOverlapTypeUniqueKey();
    }

    public String getOverlapTypeLabel() {
        return helper.getOverlapTypeLabel();
    }

    public String getOverlapTypeMigrationMessage() {
        return helper.getOverlapTypeMigrationMessage();
    }



    /**
     * Each boolean flag below reads from and writes to the helper; extractReadsInInterval in the
     * algorithm copies every one of them into the extraction parameters.
     */
    public boolean isUniqueMatches() {
        return helper.isUniqueMatches();
    }

    public void setUniqueMatches(boolean value) {
        helper.setUniqueMatches(value);
    }

    public boolean isMultiMatches() {
        return helper.isMultiMatches();
    }

    public void setMultiMatches(boolean value) {
        helper.setMultiMatches(value);
    }

    public boolean isPerfectMatches() {
        return helper.isPerfectMatches();
    }

    public void setPerfectMatches(boolean value) {
        helper.setPerfectMatches(value);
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

    public void setPairedMatches(boolean value) {
        helper.setPairedMatches(value);
    }

    public boolean isSplicedMatches() {
        return helper.isSplicedMatches();
    }

    public void setSplicedMatches(boolean value) {
        helper.setSplicedMatches(value);
    }

    public boolean isNonSplicedMatches() {
        return helper.isNonSplicedMatches();
    }

    public void setNonSplicedMatches(boolean value) {
        helper.setNonSplicedMatches(value);
    }

    public boolean isSingleMatches() {
        return helper.isSingleMatches();
    }

    public void setSingleMatches(boolean value) {
        helper.setSingleMatches(value);
    }

    public boolean isBrokenPairMatches() {
        return helper.isBrokenPairMatches();
    }

    public void setBrokenPairMatches(boolean value) {
        helper.setBrokenPairMatches(value);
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

    /**
     * Like the other setters, this only forwards to the helper; the interpreter keeps no flag
     * values of its own.
     */
    public void setReverse(boolean value) {
        helper.setReverse(value);
    }

}
