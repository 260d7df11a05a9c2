/*
 * Key for a string parameter that holds a filter setup as text, with methods to store a setup and
 * to get the setup or its filter object back.
 */
package com.zalvevio.api.clc.algo.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.clc.filter.FilterCriteriaObject;
import com.zalvevio.api.clc.util.filter.FilterCriteriaSetup;

public interface FilterCriteriaKey extends Key<String> {
    public FilterCriteriaObject getFilterCriteriaObject();

    public void putSetup(FilterCriteriaSetup setup);
    public FilterCriteriaSetup getSetup();
}
