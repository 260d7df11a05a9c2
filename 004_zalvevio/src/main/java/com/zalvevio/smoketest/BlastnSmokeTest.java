/*
 * Runs a nucleotide-versus-nucleotide BLAST with default blastn parameters and passes when the
 * inherited validateResult finds one output with a hit and an HSP.
 */
package com.zalvevio.smoketest;

import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.local.LocalBlastnParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.smoketest.framework.SmokeTestResult;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public class BlastnSmokeTest extends BlastSmokeTest  {
    private final ApplicationContext context;

    public BlastnSmokeTest(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "BLASTN";
    }

    @Override
    public SmokeTestResult runTest() throws Throwable {
        // The 31-nucleotide query "Sub" occurs exactly once within each of the two identical
        // 64-nucleotide halves of this reference, so a default search has exact matches to report.
        Sequence referenceObject = TestSequences.createDnaSequence("Reference",
                "ATCGATCGATCGATCGGGCGACGGCGAGTCTGATGATGTGCTGAGTTGACTGATGCACTATCGT" +
                        "ATCGATCGATCGATCGGGCGACGGCGAGTCTGATGATGTGCTGAGTTGACTGATGCACTATCGT");

        Sequence anotherObject = TestSequences.createDnaSequence("Sub",
                "GGCGAGTCTGATGATGTGCTGAGTTGACTGA");

        LocalBlastnParameters parameters = new LocalBlastnParameters(new AlgoParameters());
        // Defaults are loaded because the parameters start from an empty AlgoParameters; no value
        // is tuned afterwards.
        parameters.setToDefault();

        return validateResult(runBlast(referenceObject, anotherObject, parameters, BlastProgram.blastn, context));
    }
}
