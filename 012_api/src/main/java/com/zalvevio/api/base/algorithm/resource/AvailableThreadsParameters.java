package com.zalvevio.api.base.algorithm.resource;

import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

/**
 * Hard-coded strings used for the available threads parameter.
 * 
 * This is non-public API that should not be used.
 */
public final class AvailableThreadsParameters {
    private AvailableThreadsParameters() {
        //Ensures this cannot be constructed
    }
    public static final String AVAILABLE_THREADS = "resources-key-available-threads";
    
    public static IntegerKey newAvailableThreadsKey(AlgoParametersInterpreter parameterInterpreter) {
        // The key is hidden and optional, and its values are bounded to 1 through
        // Integer.MAX_VALUE, so zero and negative thread counts fall outside the allowed range.
        return Keys.newIntegerKey(parameterInterpreter, AVAILABLE_THREADS).inGroup(ParameterGroup.HIDDEN).optional().minMax(1, Integer.MAX_VALUE).done();
    }
}
