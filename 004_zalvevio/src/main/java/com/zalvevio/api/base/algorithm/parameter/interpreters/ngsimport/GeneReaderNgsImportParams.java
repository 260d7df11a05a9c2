/*
 * Import parameters for GeneReader reads that reuse the parent Illumina keys but put every group
 * routed through getGroupOrHidden into the hidden group.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.IlluminaNgsImportParams;

public class GeneReaderNgsImportParams extends IlluminaNgsImportParams {

    public final static String CLASS_KEY = "GeneReaderNgsImportParams";

    public GeneReaderNgsImportParams(AlgoParameters params) {
        super(params);
    }

    @Override
    protected ParameterGroup getGroupOrHidden(ParameterGroup parameterGroup) {
        return ParameterGroup.HIDDEN;
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }


}
