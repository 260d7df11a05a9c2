/*
 * Runs a Pfam domain search on a six-residue protein sequence against a small Pfam database built
 * in memory from two embedded resources. decodeGzipBase64 turns each embedded base64 string into
 * gunzipped bytes. The builder stores these bytes as the entries "M1.hmm" and "M1.hmm.dat", and
 * the finished database is set as the search's database parameter. Its usage count is raised
 * before the search and lowered in a finally block. A pass means only that the search ran without
 * throwing, since the search output is never examined.
 */
package com.zalvevio.smoketest;

import static com.zalvevio.api.clc.smoketest.framework.SmokeTestResult.ok;

import com.zalvevio.api.base.algo.pfam.PfamDomainSearchParameters;
import com.zalvevio.api.base.algorithm.SimpleAlgoExecuter;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.smoketest.framework.SmokeTest;
import com.zalvevio.api.clc.smoketest.framework.SmokeTestResult;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.base.algo.pfam.PfamDomainSearchAlgo;
import com.zalvevio.datatypes.bioinformatics.pfam.PfamDatabaseImpl;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

public class PfamSmokeTest implements SmokeTest {
    private final ApplicationContext context;

    public PfamSmokeTest(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "Pfam";
    }

    /**
     * Works in stages. The text is written through a writer into a byte buffer, and those bytes
     * are base64-decoded. The decoded bytes are then read through a GZIPInputStream in 4096-byte
     * chunks until read returns -1. Malformed base64 makes the decoder throw
     * IllegalArgumentException, and bytes that are not gzip data make the GZIPInputStream throw
     * IOException.
     */
    private static byte[] decodeGzipBase64(String encoded) throws IOException {
        ByteArrayOutputStream encodedOutputStream = new ByteArrayOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(encodedOutputStream));
        writer.write(encoded);
        // Closing the writer flushes its buffered characters into the byte buffer; without it the
        // array read next could be empty or cut short.
        writer.close();

        byte[] decoded = Base64.getDecoder().decode(encodedOutputStream.toByteArray());

        ByteArrayOutputStream gunzippedOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(decoded));
        int bytesRead = gis.read(buffer);
        while (bytesRead != -1) {
            // Only bytesRead bytes are copied, because a read may fill the buffer only partly.
            gunzippedOutputStream.write(buffer, 0, bytesRead);
            bytesRead = gis.read(buffer);
        }
        return gunzippedOutputStream.toByteArray();
    }

    /**
     * Returns the decompressed bytes that become the "M1.hmm.dat" entry.
     */
    private static byte[] loadDatBytes() throws IOException {
        return decodeGzipBase64("H4sICJf1dVkCA00xLmhtbS5kYXQAU1YIDvF39vbw9/FVMNQz4FK2dXdT8HRRUFDwNeTS1+cCADKk5MQgAAAA");
    }

    /**
     * Returns the decompressed bytes that become the "M1.hmm" entry.
     */
    private static byte[] loadHmmBytes() throws IOException {
        return decodeGzipBase64("H4sICJf1dVkCA00xLmhtbQDdk01vEzEQhu/7K+aMFHc8Y3vsHpCWdNMUskmaDa0Q4lDRSs2hRQL1gMSPZ2zHpZU4cGakKM+O52vn9S7HcdjxyR18ZoPwC8ab71/vgdDil27djwPAaLvVsD4HsF2/2i4Bbh4Oj9+63QLUFOab9QTw8+5HN5+OrrHfQnWd9Xstsb9/gvdPj2ADWHvq0ilxbmG79TRcAlA3LBZr/TdYrJt/mD6OgN207/cTrDbzfgXjdAXVZs4kdEEHMi5g8K/Cri72w+7dRQ7zxqaU/h622Oyu+91ZDkOD3sqfsOU4wrP1DeYNzhoMDRYNzhssG1w0+NBg1eC5ybrBtsFlg12DqcG+QVsGXDf4pL8OXtjD7O1Dg0OD2wKHdnRoR7fNo3CrZeabcbvRRzTsAzkAZ8RbxAyU0HMGmyLFDDEyqiBsXPRBY3T1GluyyDJRAfI2ZVCFsyzeoCMOpQ4T1xhmKTGeYirAUc9yZUwoBRz55DIICWuvYKxEjqUpoXMvdkAmxGDLhI60f/aIlDEU2NbKLrB32eP0InCt7GoLSsejIOJsAfX4MqoLCbMnITupBYVTzrLR5utJJqaIJYslRnnVPUVfB/PRieSsYD3yi+H1XmoZyTEqQOT8gtopZ6EGJ19AhPI8WD+dlvvmWMdWBYmlrFeCrwt3pJOV9VL0UrRAl8rw3idvs4coUJVbjlKyYLRFLw32JStKTFVcd9QrJFfeK3CyJdjbEMsyLSUndeF6A8qe9YSygqxWxiAv+U3r7D3MYPYfyanXHqucmL+Wo1T/JOfJSfcbxFaAvqoFAAA=");
    }

    @Override
    public SmokeTestResult runTest() throws Throwable {
        Sequence sequence = TestSequences.createProteinSequence(
                "test",
                "QWERTY");
        PfamDomainSearchAlgo pfamDomainSearchAlgo = new PfamDomainSearchAlgo(context);

        PfamDomainSearchParameters parameters = new PfamDomainSearchParameters(new AlgoParameters());
        parameters.setToDefault();

        byte[] hmmBytes = loadHmmBytes();
        ByteArrayInputStream hmmInputStream = new ByteArrayInputStream(hmmBytes);
        byte[] datBytes = loadDatBytes();
        ByteArrayInputStream datInputStream = new ByteArrayInputStream(datBytes);

        // Each entry's length is the decompressed byte count, matching the stream passed with it.
        // The database is finished under the name "db name" with 1.0 as the last argument.
        PfamDatabaseImpl pfamDatabase = PfamDatabaseImpl.PfamDatabaseBuilder.createBuilder()
                .addEntry("M1.hmm", hmmBytes.length, hmmInputStream, NullActivity.INSTANCE)
                .addEntry("M1.hmm.dat", datBytes.length, datInputStream, NullActivity.INSTANCE)
                .finish("db name", 1.0);
        // Raised here and lowered in the finally block below, so the count returns to its previous
        // value whether or not the search throws.
        pfamDatabase.increaseUsage();

        parameters.database.putClcObject(pfamDatabase);
        try {
            // An exception from the search leaves runTest after the finally block has run. runTest
            // itself only ever returns ok, so every failure surfaces as a thrown exception.
            new SimpleAlgoExecuter().executeAndThrowExceptions(pfamDomainSearchAlgo, parameters.getAlgoParameters(), CreateList.of(sequence), NullActivity.INSTANCE);
        } finally {
            pfamDatabase.decreaseUsage();
        }
        return ok();
    }
}
