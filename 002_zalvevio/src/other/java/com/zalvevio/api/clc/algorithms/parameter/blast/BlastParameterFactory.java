/*
 * Maps a BLAST program kind to the parameter object that matches it, built from a generic
 * algorithm parameter map. One switch serves locally run searches and a parallel switch serves
 * external ones. Both switches handle the same five programs and pass the map unchanged to the
 * chosen constructor. Any other program value ends in an IllegalStateException.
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
     * The constructor is private, so the class cannot be instantiated and is used only through its
     * static lookups.
     */
    private BlastParameterFactory() {
    }

    /**
     * Picks the local parameter class for the program. For example, tblastx gives a
     * LocaltBlastxParameters that wraps the same map.
     */
    public static LocalBlastParameters getLocalBlastParameters(BlastProgram program, AlgoParameters map) {
        switch (program) {
            case blastn:
                return new LocalBlastnParameters(map);
            case blastx:
                return new LocalBlastxParameters(map);
            case blastp:
                return new LocalBlastpParameters(map);
            case tblastx:
                return new LocaltBlastxParameters(map);
            case tblastn:
                return new LocaltBlastnParameters(map);
            default:
                // Reached for any BlastProgram constant not listed above. A null program fails
                // before this point, because switching on a null enum throws NullPointerException.
                throw new IllegalStateException();
        }

    }

    /**
     * Mirrors getLocalBlastParameters case for case, but returns the external parameter classes.
     */
    public static ExternalBlastParameters getExternalBlastParameters(BlastProgram program, AlgoParameters map) {
        switch (program) {
            case blastn:
                return new ExternalBlastnParameters(map);
            case blastx:
                return new ExternalBlastxParameters(map);
            case blastp:
                return new ExternalBlastpParameters(map);
            case tblastx:
                return new ExternaltBlastxParameters(map);
            case tblastn:
                return new ExternaltBlastnParameters(map);
            default:
                throw new IllegalStateException();
        }

    }
}
