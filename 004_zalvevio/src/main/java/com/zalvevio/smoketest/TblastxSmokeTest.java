/*
 * Runs a tblastx search with default parameters, comparing the 31-nucleotide DNA query against the
 * 128-nucleotide DNA reference. It passes when validateResult sees one output with a hit and an
 * HSP.
 */
package com.zalvevio.smoketest;

import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.local.LocaltBlastxParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.smoketest.framework.SmokeTestResult;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public class TblastxSmokeTest extends BlastSmokeTest {
    private final ApplicationContext context;

    public TblastxSmokeTest(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "TBLASTX";
    }

    @Override
    public SmokeTestResult runTest() throws Throwable {
        Sequence referenceObject = TestSequences.createDnaSequence("Reference",
                "ATCGATCGATCGATCGGGCGACGGCGAGTCTGATGATGTGCTGAGTTGACTGATGCACTATCGT"+
                        "ATCGATCGATCGATCGGGCGACGGCGAGTCTGATGATGTGCTGAGTTGACTGATGCACTATCGT");
        // The same query as in the blastn test, which occurs exactly within each 64-nucleotide
        // half of the reference. Here both subject and query are nucleotide sequences.
        Sequence anotherObject = TestSequences.createDnaSequence("Sub", "GGCGAGTCTGATGATGTGCTGAGTTGACTGA");
        LocaltBlastxParameters parameters = new LocaltBlastxParameters(new AlgoParameters());
        // Only defaults are loaded; the program passed to runBlast below is BlastProgram.tblastx.
        parameters.setToDefault();

        return validateResult(runBlast(referenceObject, anotherObject, parameters, BlastProgram.tblastx, context));
    }
}
