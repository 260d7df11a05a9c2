/*
 * Static factories for filter-criteria key builders: one takes the interpreter's parameter store
 * and scopes the name through its getUniqueKey, and the other starts from an existing key.
 */
package com.zalvevio.api.clc.algo.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;

public final class FilterCriteriaKeys {
    private FilterCriteriaKeys() {}

    public static FilterCriteriaKeyBuilder newFilterCriteriaKey(AlgoParametersInterpreter interpreter, String key) {
        return new FilterCriteriaKeyBuilder(interpreter.getAlgoParameters(), interpreter.getUniqueKey(key));
    }

    public static FilterCriteriaKeyBuilder newFilterCriteriaKey(FilterCriteriaKey key) {
        return new FilterCriteriaKeyBuilder(key);
    }
}
