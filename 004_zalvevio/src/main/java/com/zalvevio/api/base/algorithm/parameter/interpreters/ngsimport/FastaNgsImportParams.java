/*
 * Configures NGS import for FASTA reads by giving the read-orientation parameters a filter for
 * fasta, fna and fa files, plain or compressed.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;

/**
 * For importing fasta reads.
 */
public class FastaNgsImportParams extends NgsImportParamsReadOrientation {
    public static final String CLASS_KEY = "FastaNgsImportParams";


    public FastaNgsImportParams(AlgoParameters p)
    {
        super(p, FileFilters.createFastaFileFilter());
    }

    @Override
    public String getClassKey()
    {
        return CLASS_KEY;
    }
}
