/*
 * Adds a split count and a split index to the inherited do-split flag. Both are integer parameters
 * stored in the wrapped AlgoParameters under their display-name keys. Each is built from a value
 * definition of 1 and null. Defaults set both to 1, and getKeys extends the parent's key set so
 * that all three keys are reported.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;

import java.util.Set;

public class SimpleSequencesSplitParameters extends SplitJoinParameters {

    public static final String KEY_SPLIT_COUNT = "Number of splits";
    public static final String KEY_SPLIT_INDEX = "Index of split";

    public SimpleSequencesSplitParameters(AlgoParameters in) {
        super(in);
    }

    public void setSplitCount(int v) {
        putIntegerParameter(KEY_SPLIT_COUNT, pf.createIntegerParameter("split-count", KEY_SPLIT_COUNT, null,
                pf.createIntegerParameterValueDefinition(1, null), false, v));
    }

    public int getSplitCount() {
        return getIntegerParameter(KEY_SPLIT_COUNT).getValue();
    }

    public void setSplitIndex(int v) {
        putIntegerParameter(KEY_SPLIT_INDEX, pf.createIntegerParameter("split-index", KEY_SPLIT_INDEX, null,
                pf.createIntegerParameterValueDefinition(1, null), false, v));
    }

    public int getSplitIndex() {
        return getIntegerParameter(KEY_SPLIT_INDEX).getValue();
    }

    @Override
    public void setToDefault() {
        super.setToDefault();
        // Runs after the parent's reset, so the defaults are do-split false with count and index
        // both 1.
        setSplitCount(1);
        setSplitIndex(1);
    }

    @Override
    public Set<String> getKeys() {
        Set<String> keys = super.getKeys();
        // Adds to the set returned by the parent, so the result holds the do-split key plus these
        // two.
        keys.add(KEY_SPLIT_COUNT);
        keys.add(KEY_SPLIT_INDEX);
        return keys;
    }

    @Override
    public String getClassKey() {
        // Replaces the parent's "split-parameters" key so this class gets its own identifier.
        return "SimpleSequenceSplitParameters";
    }
}
