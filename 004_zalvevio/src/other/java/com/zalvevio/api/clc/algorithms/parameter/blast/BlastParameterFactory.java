/*
 * Maps each BlastProgram constant to its matching parameter class, either in a local or an
 * external family, each built from the same AlgoParameters. The two static methods cover the same
 * five programs in the same order and differ only in which family they construct. The class cannot
 * be instantiated.
 */
package com.zalvevio.api.clc.algorithms.parameter.blast;

import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.external.ExternalBlastnParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.external.ExternalBlastpParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.external.ExternalBlastxParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.external.ExternaltBlastnParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.external.ExternaltBlastxParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.local.LocalBlastnParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.local.LocalBlastpParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.local.LocalBlastxParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.local.LocaltBlastnParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.local.LocaltBlastxParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.ExternalBlastParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.LocalBlastParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;

public final class BlastParameterFactory {
    
    /**
     * Private so the class is reached only through its static methods.
     */
    private BlastParameterFactory(){
        // does nothing
    }

    public static LocalBlastParameters getLocalBlastParameters(BlastProgram p, AlgoParameters param){
        // Every listed case returns directly; a null program throws NullPointerException at this
        // switch.
        switch(p){
            case blastn: return new LocalBlastnParameters(param);
            case blastp: return new LocalBlastpParameters(param);
            case blastx: return new LocalBlastxParameters(param);
            case tblastn: return new LocaltBlastnParameters(param);
            case tblastx: return new LocaltBlastxParameters(param);
        }
        // Reached only for a BlastProgram constant with no case above, and it throws without a
        // message. For example, tblastn returns a LocaltBlastnParameters, while an unlisted
        // constant ends up here.
        throw new IllegalStateException();
    }

    /**
     * Same mapping as getLocalBlastParameters but producing the external implementations, so the
     * two switches must gain cases together when a program is added.
     */
    public static ExternalBlastParameters getExternalBlastParameters(BlastProgram p, AlgoParameters param){
        switch(p){
            case blastn: return new ExternalBlastnParameters(param);
            case blastp: return new ExternalBlastpParameters(param);
            case blastx: return new ExternalBlastxParameters(param);
            case tblastn: return new ExternaltBlastnParameters(param);
            case tblastx: return new ExternaltBlastxParameters(param);
        }
        // Thrown for any program the switch does not cover.
        throw new IllegalStateException();
    }
}
