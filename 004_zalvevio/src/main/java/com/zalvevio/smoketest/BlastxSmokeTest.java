/*
 * Runs a blastx search, querying with a DNA sequence against a protein subject using default
 * blastx parameters. It passes when validateResult finds a single output with at least one hit and
 * one HSP.
 */
package com.zalvevio.smoketest;

import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.local.LocalBlastxParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.smoketest.framework.SmokeTestResult;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public class BlastxSmokeTest extends BlastSmokeTest {
    private final ApplicationContext context;

    public BlastxSmokeTest(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "BLASTX";
    }

    @Override
    public SmokeTestResult runTest() throws Throwable {
        // The subject here is protein and the query is DNA, the reverse of the roles in the
        // tblastn test.
        Sequence referenceObject = TestSequences.createProteinSequence("Reference",
                "TIVHQSTQHIIRLAVARSIDRYDSASVNSAHHQTRRRPIDRSXX");
        Sequence anotherObject = TestSequences.createDnaSequence("Sub",
                " GGCGAGTCTGATGATGTGCTGAGTTGACTGA");
        LocalBlastxParameters parameters = new LocalBlastxParameters(new AlgoParameters());
        // Defaults are loaded onto a fresh AlgoParameters before the search, and nothing is
        // changed afterwards.
        parameters.setToDefault();

        return validateResult(runBlast(referenceObject, anotherObject, parameters, BlastProgram.blastx, context));
    }
}
