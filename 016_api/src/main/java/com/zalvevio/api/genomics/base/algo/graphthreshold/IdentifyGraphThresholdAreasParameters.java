/*
 * Makes the graph threshold area parameters from IdentifyGraphThresholdAreasParametersBase
 * available in this package. It only adds a constructor that passes the wrapped parameters on.
 */
package com.zalvevio.api.genomics.base.algo.graphthreshold;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.main.base.algo.graphthreshold.IdentifyGraphThresholdAreasParametersBase;

public class IdentifyGraphThresholdAreasParameters extends IdentifyGraphThresholdAreasParametersBase
{
    public IdentifyGraphThresholdAreasParameters(AlgoParameters parameters)
    {
        super(parameters);
    }
}
