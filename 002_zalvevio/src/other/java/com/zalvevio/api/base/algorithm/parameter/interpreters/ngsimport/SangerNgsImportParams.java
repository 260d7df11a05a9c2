/*
 * Sanger import parameters that use the inherited read-orientation keys and defaults unchanged and
 * add only their own class key.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;

/**
 * Sanger Based on NgsImportParamsReadOrientation.
 */
public class SangerNgsImportParams extends NgsImportParamsReadOrientation {

    public SangerNgsImportParams(AlgoParameters ap) {
        super(ap);
    }

    @Override
    public String getClassKey() {
        return "SangerNgsImportParams";
    }
}
