/*
 * Runs a protein-versus-protein BLAST with default blastp parameters, then hands the result to the
 * inherited validateResult, which passes only on one output whose first iteration has a hit with
 * an HSP.
 */
package com.zalvevio.smoketest;

import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.api.base.algorithm.blast.parameters.impl.local.LocalBlastpParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.smoketest.framework.SmokeTestResult;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public class BlastpSmokeTest extends BlastSmokeTest  {
    private final ApplicationContext context;

    public BlastpSmokeTest(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "BLASTP";
    }

    @Override
    public SmokeTestResult runTest() throws Throwable {
        Sequence referenceObject = TestSequences.createProteinSequence("Reference", "GXGYUAGUYGGUYCVGYUGA");
        // The ten-residue query equals the reference's residues from index 6 to 15, so it matches
        // the twenty-residue reference without gaps.
        Sequence anotherObject = TestSequences.createProteinSequence("Sub", "GUYGGUYCVG");
        LocalBlastpParameters parameters = new LocalBlastpParameters(new AlgoParameters());
        // Only defaults are loaded; nothing else is set before the search.
        parameters.setToDefault();

        return validateResult(runBlast(referenceObject, anotherObject, parameters, BlastProgram.blastp, context));
    }
}
