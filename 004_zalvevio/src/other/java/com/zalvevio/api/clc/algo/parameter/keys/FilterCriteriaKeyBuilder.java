/*
 * Builds string-valued filter-criteria keys, either new for a parameter set and key name or copied
 * from an existing key. done turns the builder's accumulated settings into a
 * FilterCriteriaKeyImpl.
 */
package com.zalvevio.api.clc.algo.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;

import java.util.Arrays;

/**
 * A builder DSL for {@link FilterCriteriaKey}s.
 * @see FilterCriteriaKey
 */
public final class FilterCriteriaKeyBuilder extends AbstractKeyBuilder<String, FilterCriteriaKeyBuilder> {

    public FilterCriteriaKeyBuilder(AlgoParameters algoParameters, String keyName) {
        super(algoParameters, keyName);
    }

    public FilterCriteriaKeyBuilder(FilterCriteriaKey copyFrom) {
        super(copyFrom, FilterCriteriaKeyImpl.class);
    }

    @Override
    public FilterCriteriaKey done() {
        return new FilterCriteriaKeyImpl(this);
    }

    @Override
    public FilterCriteriaKeyBuilder defaultsTo(String... defaultValue) {
        // The array is cloned before Arrays.asList wraps it, because that list is backed by its
        // array. Later changes to the caller's array therefore leave the stored defaults
        // unchanged.
        setDefaultValues(Arrays.asList(defaultValue.clone()));
        return this;
    }
}
