/*
 * Reads a delimited Illumina expression export into one ExpressionArray per sample found in its
 * header. parse skips leading blank lines and checks whether the first line carries a BeadStudio
 * or GenomeStudio banner. It then passes candidate header lines to one of two header mappers until
 * a header is settled; each mapper returns, per array name, an ordered map from column index to
 * column kind, starting with the columns every array shares. parse gives each name its own
 * ExpressionArrayBuilder, feeds every data row into it in that column order and builds the arrays.
 * The two static lookup tables are filled on the first parse call and shared by all later calls.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.main.base.data.experiment.ExpressionArray;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class parses a text file from Illumina that contain expression
 * measurements data for one or more arrays. If the expression measurements data
 * for several arrays are present in the same file, each array is assumed to
 * have its own column in the file (i.e. not one array per row).<br>
 * <br>
 * The parser assumes that the text file contains a header line with column
 * names.
 * 
 * 
 */
public class IlluminaExpressionFileReader {
    /**
     * Header keys are kept in upper case because both mappers upper-case every header field before
     * matching. Matching is by substring, so "SIGNAL" also matches "AVG_SIGNAL-1".
     */
    private final static String PROBE_ID = "ProbeId".toUpperCase();
    private final static String TARGET_ID = "TargetID".toUpperCase();
    private final static String AVG_SIGNAL = "AVG_Signal".toUpperCase();
    private final static String SIGNAL = "Signal".toUpperCase();
    private final static String BEAD_STDEV = "BEAD_STDEV".toUpperCase();
    private final static String BEAD_STDERR = "BEAD_STDERR".toUpperCase();
    private final static String DETECTION = "Detection".toUpperCase();
    private final static String MIN_SIGNAL = "MIN_Signal".toUpperCase();
    private final static String MAX_SIGNAL = "MAX_Signal".toUpperCase();
    private final static String NARRAYS = "NARRAYS".toUpperCase();
    private final static String ARRAY_STDEV = "ARRAY_STDEV".toUpperCase();
    private final static String AVG_NBEADS = "Avg_NBEADS".toUpperCase();
    /**
     * Maps header text to column kind: TargetID and ProbeId both map to PROBE_ID, and Signal and
     * AVG_Signal both map to EXPR_VAL. It stays null until parse first runs.
     */
    private static Map<String, SampleColumnEnum<?>> stringToEnumMap = null;
    /**
     * Header keys in matching order. The mappers stop at the first key a column contains, so
     * AVG_SIGNAL, MIN_SIGNAL and MAX_SIGNAL must come before SIGNAL, or "MIN_SIGNAL-1" would be
     * read as an expression value.
     */
    private static List<String> availableHeaders = null;

    private IlluminaExpressionFileReader() {
    }

    private static void inititalizeHeaders() {
        availableHeaders = new ArrayList<String>();
        availableHeaders.add(PROBE_ID);
        availableHeaders.add(TARGET_ID);
        availableHeaders.add(AVG_SIGNAL);
        availableHeaders.add(MIN_SIGNAL);
        availableHeaders.add(MAX_SIGNAL);
        availableHeaders.add(SIGNAL);
        availableHeaders.add(BEAD_STDEV);
        availableHeaders.add(BEAD_STDERR);
        availableHeaders.add(DETECTION);
        availableHeaders.add(NARRAYS);
        availableHeaders.add(ARRAY_STDEV);
        availableHeaders.add(AVG_NBEADS);
    }

    private static void inititalizeMap() {
        stringToEnumMap = new HashMap<String, SampleColumnEnum<?>>();
        stringToEnumMap.put(PROBE_ID, SampleColumnEnum.PROBE_ID);
        stringToEnumMap.put(TARGET_ID, SampleColumnEnum.PROBE_ID);// TargetID columns identify probes as well
        stringToEnumMap.put(AVG_SIGNAL, SampleColumnEnum.EXPR_VAL);
        stringToEnumMap.put(MIN_SIGNAL, SampleColumnEnum.MIN_SIGNAL);
        stringToEnumMap.put(MAX_SIGNAL, SampleColumnEnum.MAX_SIGNAL);
        stringToEnumMap.put(SIGNAL, SampleColumnEnum.EXPR_VAL);
        stringToEnumMap.put(BEAD_STDEV, SampleColumnEnum.BEAD_STDEV);
        stringToEnumMap.put(BEAD_STDERR, SampleColumnEnum.BEAD_STDERR);
        stringToEnumMap.put(DETECTION, SampleColumnEnum.DETECTION_P_VALUE);
        stringToEnumMap.put(NARRAYS, SampleColumnEnum.NARRAYS);
        stringToEnumMap.put(ARRAY_STDEV, SampleColumnEnum.ARRAY_STDEV);
        stringToEnumMap.put(AVG_NBEADS, SampleColumnEnum.AVG_NBEADS);
    }

    /**
     * Returns one array per sample name in header order. It returns null when the input ends
     * before a header is settled, and throws ParseException when the input holds only blank lines.
     * The reader is not closed here; the caller owns it.
     */
    public static List<ExpressionArray> parse(BufferedReader bufferedReader, String fileName, ApplicationContext ctx,
                    Activity progressMeasurer) throws IOException, ParseException, PersistenceException {

        // Lazy set-up of the shared tables: both are filled on the first call and reused
        // afterwards.
        if (availableHeaders == null) {
            inititalizeHeaders();
        }

        if (stringToEnumMap == null) {
            inititalizeMap();
        }

        String line = bufferedReader.readLine();
        // Lines holding only whitespace are skipped here, but data rows further down are skipped
        // only when exactly empty.
        while (line != null && line.trim().length() == 0) {
            line = bufferedReader.readLine();
        }

        if (line == null) {
            throw new ParseException("The file is empty", 0);
        }

        boolean isBeadOrGenomeStudioVersion;

        // The banner fixes the header style for the whole file: BeadStudio/GenomeStudio headers
        // put the sample name after a hyphen ("AVG_Signal-S1"), the other style puts it before a
        // colon ("S1:AVG_Signal").
        if ((line.contains("Illumina Inc. GenomeStudio version")) || (line.contains("Illumina Inc. BeadStudio version"))) {
            isBeadOrGenomeStudioVersion = true;
        } else {
            isBeadOrGenomeStudioVersion = false;
        }

        boolean headerFound = false;
        Map<String, Map<Integer, SampleColumnEnum<?>>> arrayNameToindexColumnMap = null;
        // The loop ends in one of three ways: when the current line maps to at least one array,
        // when a line contains an id name together with "Signal", or on the line after "[Sample
        // Probe Profile]". In the second case the same line is mapped again, and an empty result
        // gives an empty list; in the third case that line is taken as the header whatever it
        // holds. Reaching the end of input returns null.
        while (!headerFound) {
            if (line == null) {
                return null;
            }

            if (isBeadOrGenomeStudioVersion) {
                arrayNameToindexColumnMap = createArrayAndColumnIndexMapBeadStudio(line, fileName);
            } else {
                arrayNameToindexColumnMap = createArrayAndColumnIndexMap(line, fileName);
            }
            if (!arrayNameToindexColumnMap.isEmpty()) {
                break;
            }

            if ((line.contains("TargetID") && line.contains("Signal")) || (line.contains("ProbeID") && line.contains("Signal"))) {
                headerFound = true;
            } else {
                headerFound = line.contains("[Sample Probe Profile]");
                // Only non-header lines advance the reader, so a TargetID/Signal line stays the
                // current line for the mapping below.
                line = bufferedReader.readLine();
            }

            if (line == null) {
                return null;
            }

            if (isBeadOrGenomeStudioVersion) {
                arrayNameToindexColumnMap = createArrayAndColumnIndexMapBeadStudio(line, fileName);

            } else {
                arrayNameToindexColumnMap = createArrayAndColumnIndexMap(line, fileName);
            }

        }

        // LinkedHashMap keeps arrays in header order, so the returned list follows it. Each
        // builder receives the column kinds in the index map's iteration order, which is the order
        // the addData positions below refer to.
        Map<String, ExpressionArrayBuilder> nameToBuilder = new LinkedHashMap<String, ExpressionArrayBuilder>();
        for (String arrayName : arrayNameToindexColumnMap.keySet()) {
            ExpressionArrayBuilder builder = new ExpressionArrayBuilder();
            List<SampleColumnEnum<?>> columnEnums = new ArrayList<SampleColumnEnum<?>>();

            Map<Integer, SampleColumnEnum<?>> map = arrayNameToindexColumnMap.get(arrayName);
            for (Integer in : map.keySet()) {
                SampleColumnEnum<?> sampleColumnEnum = map.get(in);
                columnEnums.add(sampleColumnEnum);
            }

            builder.addExpressionArray(arrayName, columnEnums);
            nameToBuilder.put(arrayName, builder);
        }

        // Data starts on the line right after the header.
        line = bufferedReader.readLine();

        String[] splitInput = null;

        int row = 0;
        while (line != null) {
            // Only exactly empty lines are skipped, and they do not advance the row counter.
            if (line.equalsIgnoreCase("")) {
                line = bufferedReader.readLine();
                continue;
            }
            // Each row picks its own delimiter: tab when splitting on tabs gives more than one
            // field, comma otherwise.
            if (line.split("\t").length > 1) {
                splitInput = line.split("\t");
            } else {
                splitInput = line.split(",");
            }
            for (String arrayName : arrayNameToindexColumnMap.keySet()) {

                // q is the column's position within the array's kind list, so for the map {0, 4}
                // the value at index 4 is written at position 1. A mapped index at or beyond the
                // row's field count throws ArrayIndexOutOfBoundsException.
                int q = 0;
                ExpressionArrayBuilder expressionArrayBuilder = nameToBuilder.get(arrayName);
                Map<Integer, SampleColumnEnum<?>> indexColumnMap = arrayNameToindexColumnMap.get(arrayName);
                for (Integer in : indexColumnMap.keySet()) {
                    expressionArrayBuilder.addData(arrayName, row, q++, splitInput[in]);
                }
            }
            line = bufferedReader.readLine();
            row++;
        }

        List<ExpressionArray> arrays = new ArrayList<ExpressionArray>();
        for (ExpressionArrayBuilder b : nameToBuilder.values()) {
            // Each builder was given a single array, so only the first created object is taken.
            arrays.add((ExpressionArray) b.createExpressionArrays("Imported from Illumina Expression file", ctx).get(0));
        }

        return arrays;
    }

    /**
     * Maps a BeadStudio/GenomeStudio header line to array name → (column index → kind). Sample
     * columns look like "KIND-NAME": the text after the first hyphen names the array, and columns
     * without a hyphen go to an array named fileName. Each array map is seeded with the id column
     * only. Example: "TargetID,ProbeID,AVG_Signal-1,Detection Pval-1,AVG_Signal-2" gives "1" → {0:
     * PROBE_ID, 2: EXPR_VAL, 3: DETECTION_P_VALUE} and "2" → {0: PROBE_ID, 4: EXPR_VAL}.
     */
    private static Map<String, Map<Integer, SampleColumnEnum<?>>> createArrayAndColumnIndexMapBeadStudio(String line, String fileName) {
        Map<String, Map<Integer, SampleColumnEnum<?>>> arrayAndColumnIndexMap = new LinkedHashMap<String, Map<Integer, SampleColumnEnum<?>>>();

        String[] splitInput;
        // A line with no tab is treated as comma separated.
        if (line.split("\t").length > 1) {
            splitInput = line.split("\t");
        } else {
            splitInput = line.split(",");
        }

        List<String> input = new ArrayList<String>();
        for (int j = 0; j < splitInput.length; j++) {
            input.add(splitInput[j].toUpperCase());
        }

        boolean hasTargetAndProbeId = hasTargetAndProbeId(input);

        Map<Integer, SampleColumnEnum<?>> columnIndexMap = new LinkedHashMap<Integer, SampleColumnEnum<?>>();
        // First pass: for each known header, take the first column containing it. The pass stops
        // at the first matched column that contains ":", so only headers checked before it are
        // kept.
        for (String head : availableHeaders) {
            int ci = getColumnIndex(head, input);
            if (ci > -1) {
                if (input.get(ci).indexOf(":")>-1)
                        break;
            }
            if (ci > -1 && (!(hasTargetAndProbeId && input.get(ci).indexOf(PROBE_ID) > -1))) {
                // when both ProbeId and TargetID are present, the ProbeId column is skipped
                columnIndexMap.put(ci, stringToEnumMap.get(head));
            }
        }

        // find PROBE_ID before proceeding to the other columns:
        Map<Integer, SampleColumnEnum<?>> commonColumnsIndexMap = new LinkedHashMap<Integer, SampleColumnEnum<?>>();
        // Keep only the id entries from the first pass. They seed every array's map, so each
        // array's probe ids come before its values.
        Iterator<Integer> iterator = columnIndexMap.keySet().iterator();
        while (iterator.hasNext()) {
            Integer key = iterator.next();
            SampleColumnEnum<?> senum = columnIndexMap.get(key);
            if (senum.toString().equalsIgnoreCase(SampleColumnEnum.PROBE_ID.toString())) {
                commonColumnsIndexMap.put(key, senum);
            }
        }

        List<String> sampleNames = new ArrayList<String>();
        for (String in : input) {
            String name = in;
            for (String head : availableHeaders) {
                name = name.replace(head, "");
            }
            if (name.startsWith("-")) {
                name = name.replaceFirst("-", "");
            }
            if (!sampleNames.contains(name) && !name.equalsIgnoreCase("")) {
                sampleNames.add(name);
            }
        }
        
        // Second pass: each non-id column is assigned to the first non-id header it contains, and
        // to the array named after its first hyphen.
        for (String in : input) {
            if ((in.indexOf(TARGET_ID) > -1 || in.indexOf(PROBE_ID)>-1)) {
                // id columns are not sample columns
                continue;
            }
            for (String head : availableHeaders) {
                if ((head.indexOf(TARGET_ID) > -1 || head.indexOf(PROBE_ID)>-1)) {
                    continue;
                }
                
                if (in.indexOf(head) != -1) {
                    int end = in.indexOf("-");
                    String newName = null;
                    if (end > -1) {
                        newName = in.substring(end + 1);
                    }
                    // A new array is added only when neither its name nor fileName is already a
                    // key. Each array gets its own copy of the seed map so arrays do not share one
                    // map.
                    if (!arrayAndColumnIndexMap.containsKey(newName) && !arrayAndColumnIndexMap.containsKey(fileName)) {
                        if (newName == null) {
                            arrayAndColumnIndexMap.put(fileName, new LinkedHashMap<Integer, SampleColumnEnum<?>>(commonColumnsIndexMap));
                        } else {
                            arrayAndColumnIndexMap.put(newName, new LinkedHashMap<Integer, SampleColumnEnum<?>>(commonColumnsIndexMap));
                        }
                    }

                    // indexOf returns the first column with identical text, so a repeated header
                    // text maps to its first position.
                    int index = input.indexOf(in);
                    if (newName != null) {
                        arrayAndColumnIndexMap.get(newName).put(index, stringToEnumMap.get(head));
                    } else {
                        arrayAndColumnIndexMap.get(fileName).put(index, stringToEnumMap.get(head));
                    }
                    // Stopping at the first matching header gives each column exactly one kind.
                    break;
                }
            }
        }
        return arrayAndColumnIndexMap;
    }

    /**
     * Maps a header of the other style, split on tabs only. Sample columns look like "NAME:KIND":
     * the text before the first colon names the array, and fileName is used when there is no
     * colon. Unlike the BeadStudio mapper, every array is seeded with the whole first-pass map,
     * and when both ids exist it is TargetID that is dropped. Example:
     * "ProbeID\tS1:AVG_Signal\tS2:AVG_Signal" gives the first pass {0: PROBE_ID}, then "S1" → {0:
     * PROBE_ID, 1: EXPR_VAL} and "S2" → {0: PROBE_ID, 2: EXPR_VAL}.
     */
    private static Map<String, Map<Integer, SampleColumnEnum<?>>> createArrayAndColumnIndexMap(String line, String fileName) {
        
        Map<String, Map<Integer, SampleColumnEnum<?>>> arrayAndColumnIndexMap = new LinkedHashMap<String, Map<Integer, SampleColumnEnum<?>>>();

        String[] splitInput = line.split("\t");

        List<String> input = new ArrayList<String>();
        for (int j = 0; j < splitInput.length; j++) {
            input.add(splitInput[j].toUpperCase());
        }

        boolean hasTargetAndProbeId = hasTargetAndProbeId(input);

        Map<Integer, SampleColumnEnum<?>> columnIndexMap = new LinkedHashMap<Integer, SampleColumnEnum<?>>();
        for (String head : availableHeaders) {
            int ci = getColumnIndex(head, input);
            // Stopping at the first colon-named column keeps sample columns out of the seed map.
            // Without colons the seed holds every matched column: "ProbeID\tAVG_Signal\tDetection"
            // yields one fileName array over columns 0, 1 and 2.
            if (ci > -1) {
                if (input.get(ci).indexOf(":")>-1)
                        break;
            }
            if (ci > -1 && (!(hasTargetAndProbeId && input.get(ci).indexOf(TARGET_ID) > -1))) {
                // when both ProbeId and TargetID are present, the TargetID column is skipped
                columnIndexMap.put(ci, stringToEnumMap.get(head));
            }
        }

        for (String in : input) {
            if ((in.indexOf(TARGET_ID) > -1 || in.indexOf(PROBE_ID)>-1)) {
                // id columns are not sample columns
                continue;
            }
            for (String head : availableHeaders) {
                if ((head.indexOf(TARGET_ID) > -1 || head.indexOf(PROBE_ID)>-1)) {
                    continue;
                }
                
                if (in.indexOf(head) != -1) {
                    int end = in.indexOf(":");
                    String newName = null;
                    if (end > -1) {
                        newName = in.substring(0, end);
                    }
                    if (!arrayAndColumnIndexMap.containsKey(newName) && !arrayAndColumnIndexMap.containsKey(fileName)) {
                        if (newName == null) {
                            arrayAndColumnIndexMap.put(fileName, new LinkedHashMap<Integer, SampleColumnEnum<?>>(columnIndexMap));
                        } else {
                            arrayAndColumnIndexMap.put(newName, new LinkedHashMap<Integer, SampleColumnEnum<?>>(columnIndexMap));
                        }
                    }

                    int index = input.indexOf(in);
                    if (newName != null) {
                        arrayAndColumnIndexMap.get(newName).put(index, stringToEnumMap.get(head));
                    } else {
                        arrayAndColumnIndexMap.get(fileName).put(index, stringToEnumMap.get(head));
                    }
                    break;
                }
            }
        }
        return arrayAndColumnIndexMap;
    }

    /**
     * Returns the index of the first field that contains head as a substring, or -1; for example
     * "SIGNAL" matches "AVG_SIGNAL-1".
     */
    private static int getColumnIndex(String head, List<String> input) {
        int q = 0;
        for (String in : input) {
            if (in.indexOf(head) > -1) {
                return q;
            }
            q++;
        }
        return -1;
    }

    /**
     * True when some field contains PROBEID and some field contains TARGETID. The mappers then
     * drop one of the two so that only one column feeds PROBE_ID.
     */
    private static boolean hasTargetAndProbeId(List<String> input) {
        boolean hasProbeID = false;
        boolean hasTargetID = false;
        for (String in : input) {
            if (!hasProbeID && in.indexOf(PROBE_ID) > -1) {
                hasProbeID = true;
            }
            if (!hasTargetID && in.indexOf(TARGET_ID) > -1) {
                hasTargetID = true;
            }
        }
        return hasProbeID && hasTargetID;
    }
}
