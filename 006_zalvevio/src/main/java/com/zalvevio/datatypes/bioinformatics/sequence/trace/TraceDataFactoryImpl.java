/*
 * Builds trace objects and registers how persisted trace values are restored. loadFile reads only
 * the first line of the given stream to recognise ABI, SCF or PHD content, then hands the file
 * name to the matching reader, which reopens the file itself. When the first line matches none of
 * these, it falls back to the file extension. createTraceData checks caller-supplied lanes and
 * peaks before filling a TraceData3Value and restoring a TraceDataImpl from it.
 * replaceOldTraceData and getResolvables connect older stored trace forms to the current classes.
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

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Map;

public final class TraceDataFactoryImpl implements TraceDataFactory {

    public Pair<TraceData, QualityScores> loadFile(InputStream stream, String fileName) throws FileNotFoundException, IOException{
        // The last three characters of the name are kept for the extension fallback; a name
        // shorter than three characters makes substring throw.
        String fileend = fileName.substring(fileName.length()-3);

        BufferedReader reader = new BufferedReader (new InputStreamReader(stream));
        // The stream serves only to sniff the first line; the readers below open the file by name.
        String line = reader.readLine();
        // An empty stream yields null instead of an exception.
        if (line==null){
            return null;
        }
        reader.close();

        // Any first line starting with "ab" in any case is sent to the ABI reader, and this test
        // runs before the SCF and PHD ones.
        if (line.startsWith(".abi") || line.startsWith(".ab1") || line.toLowerCase().startsWith("ab")) {
            return toPair ( new AbiTraceReader(fileName).readFile() );
        } else if (line.startsWith(".scf")) {
            return toPair ( new ScfTraceReader(fileName).readFile() );
        } else if (line.startsWith(".phd")) {
            return toPair ( new PhdTraceReader(fileName).readFile() );
        } else {
            // hard coded beginnings failed, check for file extensions
            if (fileend.equalsIgnoreCase("abi") || fileend.equalsIgnoreCase("ab1")) {
                return toPair ( new AbiTraceReader(fileName).readFile() );
            } else if (fileend.equalsIgnoreCase("scf")) {
                return toPair ( new ScfTraceReader(fileName).readFile() );
            } else if (fileend.equalsIgnoreCase("phd")) {
                return toPair ( new PhdTraceReader(fileName).readFile() );
            }
            // Names such as "read1.phd.1" carry a numeric suffix after the PHD extension and are
            // still sent to the PHD reader.
            if (fileName.contains(".phd.")) {
                return toPair ( new PhdTraceReader(fileName).readFile() );
            }
            // Unrecognised content and names give null rather than an exception.
            return null;
        }
    }

    private Pair<TraceData, QualityScores> toPair(ClcPair clcPair) {
        if (clcPair == null) return null;
        // A null pair passes through unchanged; otherwise a first or second element of another
        // type makes the cast throw ClassCastException.
        return Pair.of((TraceData)clcPair.first, (QualityScores)clcPair.second);
    }




    /**
     * Creates a TraceData object.
     * For information about parameters, see {@link TraceData}.
     * 
     * @throws IllegalArgumentException if
     * <ul>
     * <li><code>symbols</code> and <code>peaks</code> does not have the same length</li>
     * <li>the length of <code>lanes</code> is not 4</li>
     * <li>all lanes do not have the same length</li>
     * </ul>
     * @throws IndexOutOfBoundsException if any peak is outside [0..l[ where l is lanes[0].length
     */
    public TraceData createTraceData(CharSequence symbols, short[][] lanes, int[] peaks, boolean isReversed, boolean isComplemented) {
        if (symbols.length() != peaks.length) {
            throw new IllegalArgumentException("symbols and peaks must have same length");
        }
        if (lanes.length != 4) {
            throw new IllegalArgumentException("there must be 4 lanes: " + lanes.length);
        }
        // Safe to index because exactly four lanes were just confirmed.
        int laneLength = lanes[0].length;
        for (short[] lane : lanes) {
            if (lane.length != laneLength) {
                throw new IllegalArgumentException("lanes do not have same length");
            }
        }
        for (int i = 0; i < peaks.length; i++) {
            // Peaks index samples, so with 100 samples per lane the allowed range is 0 to 99 and a
            // peak of 100 throws.
            if (peaks[i] < 0 || laneLength <= peaks[i]) {
                throw new IndexOutOfBoundsException("peak " + i + " out of bounds [0.." + laneLength + "[: " + peaks[i]);
            }
        }
        TraceData3Value value = new TraceData3Value();
        value.data = lanes;
        // Scans every sample of all four lanes to record the smallest and largest values on the
        // value object.
        for (int lane = 0; lane < lanes.length; lane++) {
            for (int sample = 0; sample < lanes[lane].length; sample++) {
                if (lanes[lane][sample] < value.minSample) {
                    value.minSample = lanes[lane][sample];
                }
                if (value.maxSample < lanes[lane][sample]) {
                    value.maxSample = lanes[lane][sample];
                }
            }
        }
        // The peaks array is cloned here, so later changes to the caller's array do not reach this
        // value object.
        value.peaks = (int[])peaks.clone();
        value.samples = laneLength;
        value.sequence = symbols.toString();
        value.isReverse = isReversed;
        value.isComplemented = isComplemented;
        TraceDataImpl result = new TraceDataImpl();
        // The result gets its state from the filled value object, the same path used when
        // restoring stored traces.
        result.restoreState(value);
        return result;
    }


    public static void replaceOldTraceData(ClcObject object, Map<Object, Object> annotations) {
        // Removing the old entry first means the map never holds both the old and the new trace;
        // if no "trace" entry exists, nothing changes.
        OldTraceData oldTraceData = (OldTraceData) annotations.remove("trace");
        if(oldTraceData!=null){
            TraceData nuTraceData = oldTraceData.getNuTraceDataObject();
            annotations.put("nu_trace", nuTraceData);
            // The new trace object is cast to PermissionController and registered on the owning
            // object, as are the quality scores when present.
            object.addPermissionController( (PermissionController) nuTraceData );

            QualityScores qsobj = oldTraceData.getQualityScoresObject();
            if(qsobj!=null){
                annotations.put("qualityscores", qsobj);
                object.addPermissionController( qsobj );
            }
        }
    }

    public static Collection<Resolvable> getResolvables() {
        // Each stored value class is mapped to a fresh replaceable: TraceDataValue restores into
        // OldTraceData, while TraceData2Value and TraceData3Value both restore into TraceDataImpl.
        return CreateList.<Resolvable>with(new Resolvable() {
          public Class<?> getValueObjectClass() {return TraceDataValue.class;}
          public Replaceable getReplaceable() {return new OldTraceData();}
        }).and(new Resolvable() {
            public Class<?> getValueObjectClass() {return TraceData2Value.class;}
            public Replaceable getReplaceable() {return new TraceDataImpl();}
        }).and(new Resolvable() {
             public Class<?> getValueObjectClass() {return TraceData3Value.class;}
             public Replaceable getReplaceable() {return new TraceDataImpl();}
        }).done();
    }

}
