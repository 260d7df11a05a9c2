/*
 * Chooses a trace-file reader for a stream and turns its untyped result into a typed trace and
 * quality-score pair; it also builds trace data directly from lane arrays. loadFile reads the
 * first text line and checks it for a format marker. Failing that, it uses the path's last three
 * characters, and last of all a ".phd." infix. The stream is closed before any reader runs, and
 * the chosen reader opens the file again by path. createTraceData checks its arrays, fills a
 * TraceData3Value and restores a TraceDataImpl from it, while getResolvables and migrateOldTrace
 * map older stored value classes onto current objects.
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
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.trace.TraceData2Value;
import com.zalvevio.data.bioinformatics.sequences.trace.TraceData3Value;
import com.zalvevio.data.bioinformatics.sequences.trace.TraceDataValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Map;

public final class TraceDataFileFactory implements TraceDataFactory {

    @Override
    public Pair<TraceData, QualityScores> loadFile(BufferedInputStream is, String path) throws FileNotFoundException, IOException {
        // The extension is just the final three characters: "run.AB1" gives "AB1", but "run.phd.1"
        // gives "d.1" and is caught only by the ".phd." test at the end. A path shorter than three
        // characters throws here.
        String extension = path.substring(path.length() - 3);
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        // Only one line is read, to detect the format; an empty stream yields null and no reader
        // is chosen.
        String firstLine = rd.readLine();
        if (firstLine == null) {
            return null;
        }
        // Closing the reader also closes the wrapped stream, so every reader below reads the file
        // from path rather than from is.
        rd.close();
        if (firstLine.startsWith(".abi")) {
            return this.toTracePair(new AbiTraceReader(path).readFile2());
        }
        if (firstLine.startsWith(".ab1")) {
            return this.toTracePair(new AbiTraceReader(path).readFile2());
        }
        // The test ignores case, so a first line starting with "ab" or "AB" counts as ABI. Content
        // tests run before the extension tests, so a file's content decides over its name.
        if (firstLine.toLowerCase().startsWith("ab")) {
            return this.toTracePair(new AbiTraceReader(path).readFile2());
        }
        if (firstLine.startsWith(".scf")) {
            return this.toTracePair(new ScfTraceReader(path).read());
        }
        if (firstLine.startsWith(".phd")) {
            return this.toTracePair(new PhdTraceReader(path).read());
        }
        if (extension.equalsIgnoreCase("abi")) {
            return this.toTracePair(new AbiTraceReader(path).readFile2());
        }
        if (extension.equalsIgnoreCase("ab1")) {
            return this.toTracePair(new AbiTraceReader(path).readFile2());
        }
        if (extension.equalsIgnoreCase("scf")) {
            return this.toTracePair(new ScfTraceReader(path).read());
        }
        if (extension.equalsIgnoreCase("phd")) {
            return this.toTracePair(new PhdTraceReader(path).read());
        }
        if (path.contains(".phd.")) {
            return this.toTracePair(new PhdTraceReader(path).read());
        }
        return null;
    }

    /**
     * A null pair from a reader passes through as null, the same result as an unrecognised format.
     */
    private Pair<TraceData, QualityScores> toTracePair(ClcPair pair) {
        if (pair == null) {
            return null;
        }
        return Pair.of((TraceData) pair.first, (QualityScores) pair.second);
    }

    public TraceData createTraceData(CharSequence symbols, short[][] data, int[] peaks, boolean isReverse, boolean isComplemented) {
        if (symbols.length() != peaks.length) {
            throw new IllegalArgumentException("symbols and peaks must have same length");
        }
        if (data.length != 4) {
            throw new IllegalArgumentException("there must be 4 lanes: " + data.length);
        }
        int newCapacity = data[0].length;
        short[][] lanes = data;
        int laneCount = lanes.length;
        for (int laneIndex = 0; laneIndex < laneCount; ++laneIndex) {
            short[] lane = lanes[laneIndex];
            if (lane.length != newCapacity) {
                throw new IllegalArgumentException("lanes do not have same length");
            }
        }
        // Peaks index samples, so each must lie in [0, lane length). With empty lanes every peak
        // is out of range, so peaks must then be empty.
        for (int i = 0; i < peaks.length; ++i) {
            if (peaks[i] < 0 || newCapacity <= peaks[i]) {
                throw new IndexOutOfBoundsException("peak " + i + " out of bounds " + "[0.." + newCapacity + "[: " + peaks[i]);
            }
        }
        TraceData3Value value = new TraceData3Value();
        value.data = data;
        // j runs over sample indices only, so minSample drops to 0 and maxSample rises to the last
        // index unless the starting values already lie beyond; 500-sample lanes reach 0..499.
        for (int i = 0; i < data.length; ++i) {
            for (int j = 0; j < data[i].length; ++j) {
                if (j < value.minSample) {
                    value.minSample = j;
                }
                if (value.maxSample >= j) continue;
                value.maxSample = j;
            }
        }
        // Peaks are cloned, so later changes to the caller's array do not reach the trace, but
        // data keeps the caller's array itself.
        value.peaks = (int[]) peaks.clone();
        value.samples = newCapacity;
        value.sequence = symbols.toString();
        value.isReverse = isReverse;
        value.isComplemented = isComplemented;
        TraceDataImpl result = new TraceDataImpl();
        result.restoreState(value);
        return result;
    }

    public static void migrateOldTrace(ClcObject object, Map<Object, Object> state) {
        // Removing "trace" means a second call on the same map finds nothing. The converted trace
        // and any quality scores go under new keys and are added to the object as permission
        // controllers.
        OldTraceData old = (OldTraceData) state.remove("trace");
        if (old != null) {
            TraceDataImpl data = old.getNuTraceDataObject();
            state.put("nu_trace", data);
            object.addPermissionController((PermissionController) ((Object) data));
            QualityScores qualityScores = old.getQualityScoresObject();
            if (qualityScores != null) {
                state.put("qualityscores", qualityScores);
                object.addPermissionController(qualityScores);
            }
        }
    }

    public static Collection<Resolvable> getResolvables() {
        // Maps TraceDataValue to OldTraceData, and both TraceData2Value and TraceData3Value to
        // TraceDataImpl, the same class createTraceData restores from a TraceData3Value.
        return CreateList.<Resolvable>with(new Resolvable(){

            @Override
            public Class<?> getValueObjectClass() {
                return TraceDataValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new OldTraceData();
            }
        }).and(new Resolvable(){

            @Override
            public Class<?> getValueObjectClass() {
                return TraceData2Value.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new TraceDataImpl();
            }
        }).and(new Resolvable(){

            @Override
            public Class<?> getValueObjectClass() {
                return TraceData3Value.class;
            }

            @Override
            public Replaceable getReplaceable() {
                return new TraceDataImpl();
            }
        }).done();
    }
}
