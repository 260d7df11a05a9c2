/*
 * Checks de novo assembly end to end. A fixed DNA string is cut into overlapping 30-nucleotide
 * reads, the assembly algorithm runs on them with minimum contig length 30, and the test passes
 * once any output object is a SequenceCluster. Unlike the BLAST tests, this class implements
 * SmokeTest directly and rethrows an execution exception rather than returning a failed result.
 */
package com.zalvevio.smoketest;

import static com.zalvevio.api.clc.smoketest.framework.SmokeTestResult.fail;
import static com.zalvevio.api.clc.smoketest.framework.SmokeTestResult.ok;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.SimpleAlgoExecuter;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.DeNovoWithMappingParameters;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.smoketest.framework.SmokeTest;
import com.zalvevio.api.clc.smoketest.framework.SmokeTestResult;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.genomics.base.algo.assembly.AssemblyAlgoFacade;

import java.util.ArrayList;
import java.util.List;

public class DeNovoSmokeTest implements SmokeTest {
    private final ApplicationContext context;

    public DeNovoSmokeTest(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "DeNovo";
    }

    @Override
    public SmokeTestResult runTest() throws Throwable {
        AssemblyAlgoFacade assemblyAlgoFacade = AssemblyAlgoFacade.getInstance();
        Algo deNovoAlgo = assemblyAlgoFacade.createDeNovoAssemblyAlgo(context);
        DeNovoWithMappingParameters deNovoWithMappingParameters = new DeNovoWithMappingParameters(new AlgoParameters());
        deNovoWithMappingParameters.setToDefault();
        // Set after setToDefault so the default does not replace it. The value 30 equals the read
        // length used below.
        deNovoWithMappingParameters.minContigLength.put(30);

        SimpleAlgoExecuter simpleAlgoExecuter = new SimpleAlgoExecuter();
        List<ClcObject> inputList = new ArrayList<>();

        // The string is 133 nucleotides long. The loop keeps i + 30 strictly below that, so it
        // makes 103 reads starting at offsets 0 to 102, and each read overlaps the next by 29
        // nucleotides.
        String testSequence = "ACGTAGCTACGAAATTTTCTTCTCTGTGCGGGGGATGCGTAGTATGTGGTGTTTGCTGTATTATTTTCTTCTTCATGTGCCCCTGAAAAGCTGCCACTGATGCGACTTTATCGATGCACGATGCTGCTGATGC";

        // Split sequence in to overlapping 30 nucleotide reads
        for (int i = 0; i + 30 < testSequence.length(); i++) {
            String substring = testSequence.substring(i, i + 30);
            // Read names carry their start offset, from "read0" to "read102", so every input name
            // is distinct.
            Sequence sequence = TestSequences.createDnaSequence("read" + i, substring);
            inputList.add(sequence);
        }
        // After execute returns, the collected exceptions are rethrown, so the first one ends
        // runTest with an exception instead of a fail result.
        simpleAlgoExecuter.execute(deNovoAlgo, deNovoWithMappingParameters.getAlgoParameters(), inputList, NullActivity.INSTANCE);

        // Fail if any exceptions during execution
        for (Exception e : simpleAlgoExecuter.getExceptions())
            throw e;

        // Fail if result is wrong
        if (simpleAlgoExecuter.getOutputObjects().size() < 1) {
            return fail("Got no results");
        }

        // Any SequenceCluster among the outputs is enough to pass and other output types are
        // skipped. If no output is a cluster, the test fails with "Got no valid result".
        for (ClcObject outputObject : simpleAlgoExecuter.getOutputObjects()) {
            if (outputObject instanceof SequenceCluster) {
                return ok();
            }
        }

        return fail("Got no valid result");
    }
}
