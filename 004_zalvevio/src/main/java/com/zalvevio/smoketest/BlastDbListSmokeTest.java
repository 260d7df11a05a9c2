/*
 * Builds a BLAST database named "testdb" from one DNA sequence in the first registered database
 * location, then checks two ways of listing BLAST databases. The two listings must report the same
 * count, and that count must be at least one. The inherited BLAST search helpers are not used
 * here. Instead, the database-creation algorithm runs through a SimpleAlgoExecuter, and the
 * factory's database entries are then compared with a scan of the database locations. Exceptions
 * collected during creation become a failed result instead of being thrown.
 */
package com.zalvevio.smoketest;

import static com.zalvevio.api.clc.smoketest.framework.SmokeTestResult.fail;
import static com.zalvevio.api.clc.smoketest.framework.SmokeTestResult.ok;

import com.zalvevio.api.base.algorithm.SimpleAlgoExecuter;
import com.zalvevio.api.base.algorithm.blast.BlastFactory;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.clc.smoketest.framework.SmokeTestResult;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.plugins.blast.algo.MakeBlastDbAlgo;
import com.zalvevio.plugins.blast.algo.MakeBlastDbParameters;
import com.zalvevio.plugins.blast.util.GenerateDatabaseInformation;

import java.util.ArrayList;
import java.util.List;

public class BlastDbListSmokeTest extends BlastSmokeTest {
    private final ApplicationContext context;

    public BlastDbListSmokeTest(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "List BLASTDBs";
    }

    @Override
    public SmokeTestResult runTest() throws Throwable {
        // The reference is one 64-nucleotide block repeated twice, 128 nucleotides in all, wrapped
        // as a single input object for database creation.
        Sequence sequence = TestSequences.createDnaSequence("Reference",
                "ATCGATCGATCGATCGGGCGACGGCGAGTCTGATGATGTGCTGAGTTGACTGATGCACTATCGT" +
                        "ATCGATCGATCGATCGGGCGACGGCGAGTCTGATGATGTGCTGAGTTGACTGATGCACTATCGT");
        MakeBlastDbAlgo makeBlastDb = new MakeBlastDbAlgo(context);

        SimpleAlgoExecuter algoExecuter = new SimpleAlgoExecuter();
        MakeBlastDbParameters parameters = new MakeBlastDbParameters(new AlgoParameters());
        parameters.setDesription("test database");

        // Only the first registered location is used. If no location is registered, get(0) throws
        // IndexOutOfBoundsException, so at least one must exist before the test runs.
        List<String> registeredDirs = BlastFactory.getInstance().getDatabaseLocations(context);
        final ClcFileUrl location = ClcFileUrl.valueOf(registeredDirs.get(0));

        parameters.setLocation(location);
        parameters.setName("testdb");

        List<ClcObject> inputObjects = new ArrayList<>();
        inputObjects.add(sequence);
        algoExecuter.execute(makeBlastDb, parameters.getAlgoParameters(), inputObjects, NullActivity.INSTANCE);

        // Fail if any exceptions during execution
        for (Exception exception : algoExecuter.getExceptions()) {
            // Returns on the first collected exception, so only that exception's class name and
            // message reach the report.
            return fail(exception.getClass().getSimpleName() + " - " + exception.getMessage());
        }

        // Get databases through API and through internal means, and verify they agree
        List<?> databaseList = GenerateDatabaseInformation.getBlastDatabasesFromLocations(context, NullActivity.INSTANCE, true);
        List<?> entryList = BlastFactory.getInstance().getDatabaseEntries(context);
        if (databaseList.size() != entryList.size())
            return fail("Databases from API call did not match databases returned from internal call ");

        // At least one database exists
        if (entryList.size() < 1) {
            // Reached only when both lists are empty, because their sizes already matched at this
            // point.
            return fail("Excepted to find at least one BLAST Database");
        }

        return ok();
    }
}
