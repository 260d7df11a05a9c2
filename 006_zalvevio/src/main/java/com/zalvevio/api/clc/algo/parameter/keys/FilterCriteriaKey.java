/*
 * Declares a string-valued key that stores a FilterCriteriaSetup as text, through putSetup and
 * getSetup.
 */
package com.zalvevio.api.clc.algo.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.clc.util.filter.FilterCriteriaSetup;

public interface FilterCriteriaKey extends Key<String> {
	public abstract void putSetup(FilterCriteriaSetup setup);

	public abstract FilterCriteriaSetup getSetup();
}
