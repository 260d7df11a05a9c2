/*
 * Maps a BLAST program to the parameter object for a local or an external run, passing the same
 * algorithm parameters to whichever constructor matches. Both factory methods cover the same five
 * programs, blastp, tblastn, blastn, blastx and tblastx, and differ only in which family of
 * classes they build.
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
     * Private so the class is used only through its static methods.
     */
    private BlastParameterFactory() {
    }

    public static LocalBlastParameters getLocalBlastParameters(final BlastProgram blastProgram, final AlgoParameters algoParameters) {
        // A null blastProgram makes the enum switch throw NullPointerException before any case is
        // tried.
        switch (blastProgram) {
            case blastp:
                return new LocalBlastpParameters(algoParameters);
            case tblastn:
                return new LocaltBlastnParameters(algoParameters);
            case blastn:
                return new LocalBlastnParameters(algoParameters);
            case blastx:
                return new LocalBlastxParameters(algoParameters);
            case tblastx:
                return new LocaltBlastxParameters(algoParameters);
            // Reached by any BlastProgram constant other than the five listed, so a new program
            // needs a case here and in getExternalBlastParameters.
            default:
                throw new IllegalStateException();
        }
    }

    public static ExternalBlastParameters getExternalBlastParameters(final BlastProgram blastProgram, final AlgoParameters algoParameters) {
        switch (blastProgram) {
            case blastp:
                return new ExternalBlastpParameters(algoParameters);
            case tblastn:
                return new ExternaltBlastnParameters(algoParameters);
            case blastn:
                return new ExternalBlastnParameters(algoParameters);
            case blastx:
                return new ExternalBlastxParameters(algoParameters);
            case tblastx:
                return new ExternaltBlastxParameters(algoParameters);
            // As in the local factory, an unlisted program fails with an IllegalStateException
            // that carries no message.
            default:
                throw new IllegalStateException();
        }
    }
}
