package com.zalvevio.api.clc.workflow.guide.parametertweak;

import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;

/**
 * Helper class for creating unique parameter keys under the {@link #PARAMETER_CLASS_KEY} parameter class.
 */
public class ParameterTweakClassKeys {

    public static final String PARAMETER_CLASS_KEY = "dummyParameter";

    public static final String LOCAL_KEY = "dummyKey";

    /**
     * Every local key is placed under the one fixed parameter class, so tweak keys from different
     * places share that class.
     */
    public static String getUniqueKey(String localKey) {
        return AlgoParametersInterpreter.getUniqueKey(PARAMETER_CLASS_KEY, localKey);
    }

}
