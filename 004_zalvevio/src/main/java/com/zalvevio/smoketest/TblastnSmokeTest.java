/*
 * Runs a tblastn search with default parameters, querying with a six-residue protein sequence
 * against the same 128-nucleotide DNA reference as the blastn test. The result goes to
 * validateResult for the pass or fail decision.
 */
package com.zalvevio.smoketest;

import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.local.LocaltBlastnParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.smoketest.framework.SmokeTestResult;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public class TblastnSmokeTest extends BlastSmokeTest {
    private final ApplicationContext context;

    public TblastnSmokeTest(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "TBLASTN";
    }

    @Override
    public SmokeTestResult runTest() throws Throwable {
        Sequence referenceObject = TestSequences.createDnaSequence("Reference",
                "ATCGATCGATCGATCGGGCGACGGCGAGTCTGATGATGTGCTGAGTTGACTGATGCACTATCGT"+
                        "ATCGATCGATCGATCGGGCGACGGCGAGTCTGATGATGTGCTGAGTTGACTGATGCACTATCGT");
        // The query is protein while the subject is DNA. The test fails unless validateResult
        // finds at least one hit with an HSP for it.
        Sequence anotherObject = TestSequences.createProteinSequence("Sub", "IIRLAV");

        LocaltBlastnParameters parameters = new LocaltBlastnParameters(new AlgoParameters());
        // Only defaults are loaded onto the fresh AlgoParameters, and the matching program passed
        // to runBlast is BlastProgram.tblastn.
        parameters.setToDefault();

        return validateResult(runBlast(referenceObject, anotherObject, parameters, BlastProgram.tblastn, context));
    }
}
