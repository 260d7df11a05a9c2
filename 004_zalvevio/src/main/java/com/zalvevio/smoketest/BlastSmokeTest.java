/*
 * Shared base for the BLAST smoke tests. runBlast runs one local BLAST search of a single query
 * against a single subject sequence, and validateResult turns the returned BlastResult into a pass
 * or fail. Subclasses build their sequences and program-specific parameters, call runBlast, and
 * pass its result straight to validateResult. Status and message output from the search is
 * dropped.
 */
package com.zalvevio.smoketest;

import static com.zalvevio.api.clc.smoketest.framework.SmokeTestResult.fail;
import static com.zalvevio.api.clc.smoketest.framework.SmokeTestResult.ok;

import com.zalvevio.api.base.algorithm.blast.BlastException;
import com.zalvevio.api.base.algorithm.blast.BlastFactory;
import com.zalvevio.api.base.algorithm.blast.BlastOutputHandler;
import com.zalvevio.api.base.algorithm.blast.BlastOutputListIF;
import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.api.base.algorithm.blast.BlastResult;
import com.zalvevio.api.base.algorithm.blast.LocalBlast;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.LocalBlastParameters;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.smoketest.framework.SmokeTest;
import com.zalvevio.api.clc.smoketest.framework.SmokeTestResult;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public abstract class BlastSmokeTest implements SmokeTest {
    /**
     * Both sequences are wrapped in one-element lists because LocalBlast takes lists of subjects
     * and queries.
     */
    protected BlastResult runBlast(Sequence referenceObject, Sequence queryObject, LocalBlastParameters parameters, BlastProgram blastProgram, ApplicationContext applicationContext) throws IOException, InterruptedException, ParserConfigurationException, SAXException, BlastException {

        List<ClcObject> subjectObjects = new ArrayList<>();
        subjectObjects.add(referenceObject);
        List<ClcObject> queryObjects = new ArrayList<>();
        queryObjects.add(queryObject);

        // The factory singleton supplies the LocalBlast for the requested program. Parameters,
        // subjects and queries are all set on it before blast is called.
        LocalBlast localBlast = BlastFactory.getInstance().getLocalBlast(blastProgram);

        localBlast.setParameters(parameters);
        localBlast.setSubjectObjects(subjectObjects);
        localBlast.setQueryObjects(queryObjects);

        // The anonymous handler ignores both status and message text, so nothing from the search
        // run is shown.
        return localBlast.blast(applicationContext, NullActivity.INSTANCE, new BlastOutputHandler() {
            @Override
            public void postStatus(String string) {
            }

            @Override
            public void postMessage(String string) {
            }
        });
    }

    /**
     * Checks run in a fixed order, and the first failing one decides the result: a fatal
     * exception, then the number of outputs, then hits in the first iteration, then HSPs in the
     * first hit. For example, two outputs fail with "Expected 1, got 2".
     */
    protected SmokeTestResult validateResult(BlastResult blastResult) {
        if (blastResult.getFatalException() != null)
            return fail(blastResult.getFatalException().getClass().getSimpleName() + " - " + blastResult.getFatalException().getMessage());

        BlastOutputListIF blastResultList = blastResult.getBlastOutputList();

        if (blastResultList.size() != 1)
            return fail("Wrong number of results. Expected 1, got " + blastResultList.size());

        // Only the first iteration of the single output is checked, so hits found in later
        // iterations alone do not count.
        if (blastResultList.getBlastOutput(0).getIterations()[0].getHits().length < 1) {
            return fail("no hit found");
        }

        // The first hit must carry at least one HSP; later hits are not inspected.
        if (blastResultList.getBlastOutput(0).getIterations()[0].getHits()[0].getHsps().length < 1) {
            return fail("no hsp found");
        }

        return ok();
    }


}
