/*
 * Interprets algorithm parameters that declare no keys of their own, so resetting to defaults does
 * nothing; only the fixed class key identifies it.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;

public class RemoveHomozygousReferenceVariantsParameter extends AlgoParametersInterpreter{
    public RemoveHomozygousReferenceVariantsParameter(final AlgoParameters params) {
        super(params);
    }

    public String getClassKey() {
        return "remove_homozygous_reference_variants_parameters";
    }

    @Override
    public void setToDefault() {
    }
}
