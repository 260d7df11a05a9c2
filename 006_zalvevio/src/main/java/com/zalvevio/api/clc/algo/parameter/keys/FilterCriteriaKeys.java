/*
 * Static factory for FilterCriteriaKeyBuilder: one overload resolves an interpreter's local key to
 * a unique key within its parameters, and the other copies an existing key.
 */
package com.zalvevio.api.clc.algo.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;

public final class FilterCriteriaKeys {

	private FilterCriteriaKeys() {
		// prevent instantiation
	}

	public static FilterCriteriaKeyBuilder newFilterCriteriaKey(AlgoParametersInterpreter algoParametersInterpreter, String localKey) {
		return new FilterCriteriaKeyBuilder(algoParametersInterpreter.getAlgoParameters(), algoParametersInterpreter.getUniqueKey(localKey));
	}

	public static FilterCriteriaKeyBuilder newFilterCriteriaKey(FilterCriteriaKey origin) {
		return new FilterCriteriaKeyBuilder(origin);
	}

}
