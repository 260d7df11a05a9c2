/*
 * Loads sequencing trace files, builds trace data from raw lanes, and supports persistence of
 * trace objects. loadFile reads the first line of the stream to detect the format and then closes
 * the stream. It falls back to the file name's last three characters if the first line gives no
 * match. It then re-reads the file by name with an ABI, SCF or PHD reader and turns the reader's
 * untyped pair into a typed Pair. createTraceData checks its inputs, fills a TraceData3Value and
 * restores a TraceDataImpl from it. createResolvers and migrateOldTraceData map stored value
 * classes to objects and swap an old trace in a session map for its new form.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.trace;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcPair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataFactory;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.data.bioinformatics.sequences.trace.TraceData3Value;
import com.zalvevio.data.persistence.Resolvable;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Map;

/**
 * Factory methods for trace data.
 *
 */
public final class PopupMenuStyler implements TraceDataFactory {
    /**
     * Opens and parses the given file.
     */
    @Override
    public Pair<TraceData, QualityScores> loadFile(BufferedInputStream bis, String filename) throws FileNotFoundException, IOException {
        // The file name must have at least three characters, or substring throws. For "run7.ab1"
        // the suffix is "ab1".
        String suffix = filename.substring(filename.length() - 3);

        // The reader wraps the caller's stream only to read the first line. An empty stream gives
        // a null line and a null result.
        BufferedReader br = new BufferedReader(new InputStreamReader(bis));
        String magic = br.readLine();
        if (magic == null) {
            return null;
        } else {
            // Closing the reader also closes the caller's stream. Every reader below opens the
            // file again by name and never uses bis.
            br.close();
            // The content checks come before the suffix checks, so the first line decides the
            // format. A file named "x.scf" whose first line starts with "AB" in any case is read
            // as ABI. The ".abi" and ".ab1" tests must stand apart because a leading dot fails the
            // "ab" test.
            if (magic.startsWith(".abi")) {
                return wrapResult(new AbiTraceReader(filename).readFile2());
            } else if (magic.startsWith(".ab1")) {
                return wrapResult(new AbiTraceReader(filename).readFile2());
            } else if (magic.toLowerCase().startsWith("ab")) {
                return wrapResult(new AbiTraceReader(filename).readFile2());
            } else if (magic.startsWith(".scf")) {
                return wrapResult(new ScfTraceReader(filename).read());
            } else if (magic.startsWith(".phd")) {
                return wrapResult(new PhdTraceReader(filename).read());
            } else if (suffix.equalsIgnoreCase("abi")) {
                return wrapResult(new AbiTraceReader(filename).readFile2());
            } else if (suffix.equalsIgnoreCase("ab1")) {
                return wrapResult(new AbiTraceReader(filename).readFile2());
            } else if (suffix.equalsIgnoreCase("scf")) {
                return wrapResult(new ScfTraceReader(filename).read());
            } else if (suffix.equalsIgnoreCase("phd")) {
                return wrapResult(new PhdTraceReader(filename).read());
            } else if (filename.contains(".phd.")) {
                return wrapResult(new PhdTraceReader(filename).read());
            } else {
                return null;
            }
        }
    }

    /**
     * A null pair from a reader becomes a null result. The casts throw if the reader's elements
     * are not of these types.
     */
    private Pair<TraceData, QualityScores> wrapResult(ClcPair p) {
        if (p == null) {
            return null;
        }

        return Pair.of((TraceData) p.first, (QualityScores) p.second);
    }

    /**
     * Creates trace data whose complemented flag equals its reverse flag.
     */
    public TraceData createTraceData(CharSequence symbols, short[][] values, int[] peaks, boolean isReverse) {
        return createTraceData(symbols, values, peaks, isReverse, isReverse);
    }

    /**
     * Creates trace data from the symbols, four lanes of equal length and one peak position per symbol.
     */
    public TraceData createTraceData(CharSequence symbols, short[][] values, int[] peaks, boolean isReverse, boolean isComplemented) {
        // Each symbol needs one peak, and there must be exactly four lanes of equal length. With
        // lanes of length 0, no peak can pass the bounds check, so only empty symbols are
        // accepted.
        if (symbols.length() != peaks.length) {
            throw new IllegalArgumentException("symbols and peaks must have same length");
        }
        if (values.length != 4) {
            throw new IllegalArgumentException("there must be 4 lanes: " + values.length);
        }
        int length = values[0].length;
        for (short[] a : values) {
            if (a.length != length) {
                throw new IllegalArgumentException("lanes do not have same length");
            }
        }

        for (int i = 0; i < peaks.length; ++i) {
            // With lanes of length 500, peaks 0 to 499 pass and a peak of 500 throws.
            if (peaks[i] < 0 || length <= peaks[i]) {
                throw new IndexOutOfBoundsException("peak " + i + " out of bounds [0.." + length + "[: " + peaks[i]);
            }
        }

        TraceData3Value tdv = new TraceData3Value();
        // The lane arrays are stored as passed, not copied, so later changes to them by the caller
        // show in the trace.
        tdv.data = values;

        // The loop lowers minSample to any lane index below it and raises maxSample to any index
        // above it. For lanes of length 500 the indices run from 0 to 499.
        for (int i = 0; i < values.length; ++i) {
            for (int j = 0; j < values[i].length; ++j) {
                if (j < tdv.minSample) {
                    tdv.minSample = j;
                }
                if (tdv.maxSample < j) {
                    tdv.maxSample = j;
                }
            }
        }

        // The peaks are cloned, unlike the lanes, so the caller can reuse its peak array.
        tdv.peaks = (int[]) peaks.clone();
        tdv.samples = length;
        tdv.sequence = symbols.toString();
        tdv.isReverse = isReverse;

        tdv.isComplemented = isComplemented;

        TraceDataImpl dv = new TraceDataImpl();
        dv.restoreState(tdv);

        return dv;
    }
    
    /**
     * Transforms old Trace Data to New Trace Data.
     */
    public static void migrateOldTraceData(ClcObject container, Map<Object,Object> session) {
        // The old object is removed under "trace" before the new one is put under "nu_trace". If
        // there is no old object, the session and container stay unchanged.
        OldTraceData oldData = (OldTraceData) session.remove("trace");
        if (oldData != null) {
            //Migrate
            TraceData newData = oldData.getNuTraceDataObject();
            //Make sure session "remembers" new object
            session.put("nu_trace", newData);
            // The cast throws unless the migrated trace also implements PermissionController.
            PermissionController pc = (PermissionController) newData;
            container.addPermissionController(pc);
            
            //Also add the quality scores object, if there is one
            QualityScores qs = oldData.getQualityScoresObject();
            if (qs != null) {
                session.put("qualityscores", qs);
                container.addPermissionController(qs);
            }
        }
    }

    /**
     * Returns three resolvers. TraceDataValue objects map to OldTraceData, the type
     * migrateOldTraceData converts. TraceData2Value and TraceData3Value objects both map to a new
     * TraceDataImpl.
     */
    public static Collection<Resolvable> createResolvers() {
        return CreateList.with((Resolvable)new ValueResolvable()).
                and((Resolvable)new Value2Resolvable()).and((Resolvable)new Value3Resolvable()).done();
    }
   
}
