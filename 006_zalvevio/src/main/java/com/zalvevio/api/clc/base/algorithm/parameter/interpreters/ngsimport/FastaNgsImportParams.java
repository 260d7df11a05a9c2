/*
 * Import parameters for FASTA reads: they reuse the read-orientation parameters with the FASTA
 * file filter and disable the option to discard quality scores.
 */
package com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;

public class FastaNgsImportParams extends NgsImportParamsReadOrientation {

    public static final String CLASS_KEY = "FastaNgsImportParams";
    public FastaNgsImportParams(AlgoParameters algoParameters) {
        super(algoParameters, FileFilters.createFastaFileFilter());
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    protected boolean isEnabled(Key<?> key) {
        // FASTA input carries no quality scores, so this key is always disabled here; every other
        // key follows the parent's rule.
        if (this.discardQualityScores.equals(key))
            return false;
        return super.isEnabled(key);
    }

}
