/*
 * Builds FilterCriteriaKey instances, either new from parameters and a unique key or copied from
 * an existing key; each done call creates a new FilterCriteriaKeyImpl from the builder's current
 * state.
 */
package com.zalvevio.api.clc.algo.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;

import java.util.Arrays;

public final class FilterCriteriaKeyBuilder extends AbstractKeyBuilder<String, FilterCriteriaKeyBuilder> {

	public FilterCriteriaKeyBuilder(AlgoParameters parameters, String uniqueKey) {
		super(parameters, uniqueKey);
	}

	public FilterCriteriaKeyBuilder(FilterCriteriaKey copyKey) {
		super(copyKey, FilterCriteriaKeyImpl.class);
	}

	@Override
	public FilterCriteriaKey done() {
		return new FilterCriteriaKeyImpl(this);
	}

	@Override
	public FilterCriteriaKeyBuilder defaultsTo(String... defaultValues) {
		// Clones the varargs array because Arrays.asList is backed by it, so a caller who later
		// changes its own array cannot alter the stored defaults.
		setDefaultValues(Arrays.asList(defaultValues.clone()));
		return this;
	}

}
