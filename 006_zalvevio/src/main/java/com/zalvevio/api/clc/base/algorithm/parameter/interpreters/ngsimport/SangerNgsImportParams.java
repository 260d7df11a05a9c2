/*
 * Parameters for importing Sanger read files, reusing the read-orientation parameters with a
 * Sanger file filter and their own class key.
 */
package com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;

public class SangerNgsImportParams extends NgsImportParamsReadOrientation
{
    public final static String CLASS_KEY = "SangerNgsImportParams";

    public SangerNgsImportParams(AlgoParameters algoParameters)
    {
        super(algoParameters, FileFilters.createSangerFileFilter());
    }

    @Override
    public String getClassKey()
    {
        return CLASS_KEY;
    }

}
