package com.zalvevio.api.clc.workflow.guide.parametertweak;

import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;

/**
 * Helper class for creating {@link ParameterGroup}s suitable for the parameters of multi-element workflows.
 */
public class ParameterTweakGroups {

    public static final ParameterGroup DEFAULT_TOP_GROUP = ParameterGroup.topLevel("top", "Set parameters");

    public static ParameterGroup withName(ParameterGroup parent, String elementName) {
        return ParameterGroup.childOf(parent, elementName);
    }

    /**
     * Groups created without a parent all hang under DEFAULT_TOP_GROUP, giving one common
     * top-level group.
     */
    public static ParameterGroup withName(String elementName) {
        return withName(DEFAULT_TOP_GROUP, elementName);
    }

}
