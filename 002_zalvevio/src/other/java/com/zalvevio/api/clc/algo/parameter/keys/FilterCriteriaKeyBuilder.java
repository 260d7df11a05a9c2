/*
 * Fluent builder for filter-criteria keys; it starts from a parameter store plus key name, or from
 * an existing key, and done creates the key implementation.
 */
package com.zalvevio.api.clc.algo.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;

import java.util.Arrays;

public final class FilterCriteriaKeyBuilder extends AbstractKeyBuilder<String, FilterCriteriaKeyBuilder> {

    public FilterCriteriaKeyBuilder(AlgoParameters params, String key) {
        super(params, key);
    }

    public FilterCriteriaKeyBuilder(FilterCriteriaKey key) {
        super(key, FilterCriteriaKeyImpl.class);
    }


    @Override
    public FilterCriteriaKey done() {
        return new FilterCriteriaKeyImpl(this);
    }

    @Override
    public FilterCriteriaKeyBuilder defaultsTo(String... defaultValues) {
        // Clones the varargs array first because Arrays.asList wraps the array it is given, so
        // later writes to the caller's array would otherwise alter the defaults.
        setDefaultValues(Arrays.asList(defaultValues.clone()));
        return this;
    }
}
