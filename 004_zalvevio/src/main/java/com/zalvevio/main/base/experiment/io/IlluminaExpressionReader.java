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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * IlluminaExpressionReader is a class designed to import Illumina txt files
 * 
 * 
 */
public class IlluminaExpressionReader {
  /*
   * Define strings used in the import process
   */
  private static final String PROBE_ID_HEADER = "ProbeId".toUpperCase();

  /**
   * Keys are upper-cased once so that they match the upper-cased column names, making header
   * matching case-insensitive.
   */
  private static final String TARGET_ID_HEADER = "TargetID".toUpperCase();
  private static final String AVG_SIGNAL_HEADER = "AVG_Signal".toUpperCase();
  private static final String SIGNAL_HEADER = "Signal".toUpperCase();

  private static final String BEAD_STDEV_HEADER = "BEAD_STDEV".toUpperCase();
  private static final String BEAD_STDERR_HEADER = "BEAD_STDERR".toUpperCase();
  private static final String DETECTION_HEADER = "Detection".toUpperCase();
  private static final String MIN_SIGNAL_HEADER = "MIN_Signal".toUpperCase();
  private static final String MAX_SIGNAL_HEADER = "MAX_Signal".toUpperCase();
  private static final String NARRAYS_HEADER = "NARRAYS".toUpperCase();
  private static final String ARRAY_STDEV_HEADER = "ARRAY_STDEV".toUpperCase();
  private static final String AVG_NBEADS_HEADER = "Avg_NBEADS".toUpperCase();

  // Map converting from header to SampleColumnEnum
  private static Map<String, SampleColumnEnum<?>> columnByHeader;
  // List of header keys
  private static List<String> headerKeys;

  // Do not instantiate class
  private IlluminaExpressionReader()
  {
  }

  /**
   * Order matters, because column matching is by substring and stops at the first key found.
   * AVG_SIGNAL, MIN_SIGNAL and MAX_SIGNAL must stay ahead of SIGNAL, or a column such as
   * "AVG_SIGNAL-S1" would be taken as plain SIGNAL.
   */
  private static void initHeaderKeys()
  {
    headerKeys = new ArrayList<String>();
    // Illumina uses probe ID, or target ID
    headerKeys.add(PROBE_ID_HEADER);
    headerKeys.add(TARGET_ID_HEADER);
    // Average signal
    headerKeys.add(AVG_SIGNAL_HEADER);
    headerKeys.add(MIN_SIGNAL_HEADER);
    headerKeys.add(MAX_SIGNAL_HEADER);
    headerKeys.add(SIGNAL_HEADER);

    // Things added from particular use case
    headerKeys.add(BEAD_STDEV_HEADER);
    headerKeys.add(BEAD_STDERR_HEADER);
    headerKeys.add(DETECTION_HEADER);

    headerKeys.add(NARRAYS_HEADER);
    headerKeys.add(ARRAY_STDEV_HEADER);
    headerKeys.add(AVG_NBEADS_HEADER);
  }

  private static void initColumnByHeader()
  {
    columnByHeader = new HashMap<String, SampleColumnEnum<?>>();
    // Illumina uses probe ID, or target ID
    columnByHeader.put(PROBE_ID_HEADER, SampleColumnEnum.PROBE_ID);
    // Both ID headers map to PROBE_ID, so either column can serve as the probe identifier.
    columnByHeader.put(TARGET_ID_HEADER, SampleColumnEnum.PROBE_ID);
    // Average signal
    columnByHeader.put(AVG_SIGNAL_HEADER, SampleColumnEnum.EXPR_VAL);
    columnByHeader.put(MIN_SIGNAL_HEADER, SampleColumnEnum.MIN_SIGNAL);
    columnByHeader.put(MAX_SIGNAL_HEADER, SampleColumnEnum.MAX_SIGNAL);
    // AVG_Signal and plain Signal both become the expression value.
    columnByHeader.put(SIGNAL_HEADER, SampleColumnEnum.EXPR_VAL);

    // Things added from particular use case
    columnByHeader.put(BEAD_STDEV_HEADER, SampleColumnEnum.BEAD_STDEV);
    columnByHeader.put(BEAD_STDERR_HEADER, SampleColumnEnum.BEAD_STDERR);
    columnByHeader.put(DETECTION_HEADER, SampleColumnEnum.DETECTION_P_VALUE);

    columnByHeader.put(NARRAYS_HEADER, SampleColumnEnum.NARRAYS);
    columnByHeader.put(ARRAY_STDEV_HEADER, SampleColumnEnum.ARRAY_STDEV);
    columnByHeader.put(AVG_NBEADS_HEADER, SampleColumnEnum.AVG_NBEADS);
  }

  /**
   * Returns one ExpressionArray per sample found in the header line. Returns null if the input
   * ends before a header line is found. Throws ParseException if the input holds only blank lines.
   */
  public static List<ExpressionArray> readExpressionArrays(BufferedReader reader, String dataName,
      ApplicationContext context, Activity activity) throws IOException, ParseException, PersistenceException
  {

    // The header lists are initialized the first time we get here
    if (headerKeys == null) {
      // Built on the first call and reused by every later call.
      initHeaderKeys();
    }
    if (columnByHeader == null) {
      initColumnByHeader();
    }

    // Iterate the input lines looking for important header lines
    String line = reader.readLine();

    // if it is a line just with empty characters then skip
    while (line != null && line.trim().length() == 0) {
      line = reader.readLine();
    }

    // Was last line empty when we get here?
    if (line == null) {
      throw new ParseException("The file is empty", 0);
    }

    // GenomeStudio/BeadStudio exports use the dashed sample header format
    boolean IsGenomeStudioFormat = line.contains("Illumina Inc. GenomeStudio version") || line.contains("Illumina Inc. BeadStudio version");

    // Used in while loop for detecting sample profile format
    boolean IsSampleProfileFormat = false;
    // The mapping holding SampleColumnEnums at specific index for a given sample
    Map<String, Map<Integer, SampleColumnEnum<?>>> columnBySampleAndIndex = null;

    // Each line is tried as a header line until one yields at least one sample, or until the
    // Sample Probe Profile format is recognised.
    while (!IsSampleProfileFormat) {
      // The input ran out before any header line was found.
      if (line == null) return null;
      if (IsGenomeStudioFormat) columnBySampleAndIndex = parseWithDashSamples(line, dataName);
      else columnBySampleAndIndex = parseWithColonSamples(line, dataName);

      // Line holding information on samples being profiled was found
      if (!columnBySampleAndIndex.isEmpty()) {
        break;
      }
      // Check if input is in Sample Probe Profile format
      else if (line.contains("TargetID") && line.contains("Signal") || (line.contains("ProbeID") && line.contains("Signal"))) {
        // ProbeID needs a capital D here, whereas the key lists match case-insensitively.
        IsSampleProfileFormat = true;
        break;
      }
      else {
        // A "[Sample Probe Profile]" marker ends the loop, so the line after the marker is the one
        // taken as the header.
        IsSampleProfileFormat = (line.contains("[Sample Probe Profile]")) ? true : false;
        line = reader.readLine();
        // The following line is parsed before the loop condition is checked again
        if (line == null) return null;
        if (IsGenomeStudioFormat) columnBySampleAndIndex = parseWithDashSamples(line, dataName);
        else columnBySampleAndIndex = parseWithColonSamples(line, dataName);
        // Goes back and parses the same newly read line a second time at the top of the loop.
        continue;
      }
    }

    // This break statement is the start of reading the array lines
    // Variables used to create the ExpressionArrays
    Map<String, ExpressionArrayBuilder> builders = new LinkedHashMap<String, ExpressionArrayBuilder>();
    // A single column list is shared by all samples
    List<SampleColumnEnum<?>> sampleColumns = new ArrayList<SampleColumnEnum<?>>();
    // Iterate each sample in mapping from sampleName to mapping from index to SampleColumnEnum
    for (String sampleName: columnBySampleAndIndex.keySet()) {
      ExpressionArrayBuilder builder = new ExpressionArrayBuilder();
      Map<Integer, SampleColumnEnum<?>> columnByIndex = columnBySampleAndIndex.get(sampleName);
      for (Integer index: columnByIndex.keySet()) {
        // The index maps are LinkedHashMaps, so columns are listed in insertion order. The curCol
        // position used for each data row below relies on this same order.
        sampleColumns.add(columnByIndex.get(index)); // Process columns in the order of the index map
      }
      builder.addExpressionArray(sampleName, sampleColumns);
      builders.put(sampleName, builder);
    }

    // Iterate over data rows
    int curRow = 0;
    // Data rows start on the line directly after the header line.
    line = reader.readLine(); // Read next line
    while (line != null) {
      // Skip empty lines
      if (line.equalsIgnoreCase("")) {
        line = reader.readLine();
        continue;
      }
      // It is now possible to guess the separator used
      String[] columnValues;
      // The separator is chosen for each row: tab if splitting on tab gives more than one field,
      // otherwise comma. For example, "a,b\tc" gives the fields "a,b" and "c".
      if (line.split("\t").length > 1) columnValues = line.split("\t");
      else columnValues = line.split(",");


      for (String sampleName: columnBySampleAndIndex.keySet()) {
        int curCol = 0;
        ExpressionArrayBuilder builder = builders.get(sampleName);
        Map<Integer, SampleColumnEnum<?>> columnByIndex = columnBySampleAndIndex.get(sampleName);

        // index picks the field in the row and curCol is the position in the sample's column list.
        // A row with fewer fields than the largest index throws ArrayIndexOutOfBoundsException.
        for (Integer index: columnByIndex.keySet())
          builder.addData(sampleName, curRow, curCol++, columnValues[index.intValue()]);
      }
      // Prepare for next data line
      line = reader.readLine();
      curRow++;
    }

    List<ExpressionArray> expressionArrays = new ArrayList<ExpressionArray>();
    for (ExpressionArrayBuilder builder: builders.values()) {
      // Each builder holds exactly one sample, so only the first array it creates is kept.
      expressionArrays.add((builder.createExpressionArrays("Imported from Illumina Expression file", context)).get(0));
    }
    return expressionArrays;
  }

  /**
   * Handles headers where the sample follows a dash, for example "AVG_SIGNAL-LIVER1". Columns
   * without a dash are put under dataName. Returns an empty map when no measurement column matches
   * a header key.
   */
  private static Map<String, Map<Integer, SampleColumnEnum<?>>> parseWithDashSamples(String line, String dataName)
  {
    Map<String, Map<Integer, SampleColumnEnum<?>>> columnBySampleAndIndex = new LinkedHashMap<String, Map<Integer, SampleColumnEnum<?>>>();

    // It is now possible to guess the separator used
    String[] columnHeaders;
    // Tab is used when it splits the line into more than one field; otherwise comma is used.
    if (line.split("\t").length > 1) columnHeaders = line.split("\t");
    else columnHeaders = line.split(",");
    List<String> columnNames = new ArrayList<String>();
    for (int i = 0; i < columnHeaders.length; i++) {
      columnNames.add(columnHeaders[i].toUpperCase());
    }
    // Mapping from index to SampleColumnEnum
    Map<Integer, SampleColumnEnum<?>> columnByIndex = new LinkedHashMap<Integer, SampleColumnEnum<?>>();

    // Check whether both ProbeID and TargetID columns are present
    boolean hasProbeAndTargetColumns = hasProbeAndTargetColumns(columnNames);
    // Only the first column containing each key is considered. A match that holds ':' stops the
    // scan of the remaining keys.
    for (String headerKey: headerKeys) {
      int indexOfHeaderKey = indexOfContaining(headerKey, columnNames);
      // Header key is found in columns
      if (indexOfHeaderKey > -1) {
        // If ':' is found break as we do not want to add SampleColumnEnum's for each sample at this point
        if (columnNames.get(indexOfHeaderKey).indexOf(":") > -1) break;
        // If not, add the SampleColumnEnum mapping
        // An exception to this rule if both ProbeID and TargetID is present in which case TargetID column has precedence
        else if (!hasProbeAndTargetColumns || columnNames.get(indexOfHeaderKey).indexOf(PROBE_ID_HEADER) <= -1) columnByIndex.put(indexOfHeaderKey, IlluminaExpressionReader.columnByHeader.get(headerKey));
      }
    }
    // The feature probe ID has no dashes so must be retrieved differently
    Map<Integer, SampleColumnEnum<?>> columnByIndexProbeIds = new LinkedHashMap<Integer, SampleColumnEnum<?>>();
    // Retrieve SampleColumnEnum's which have PROBE_ID string value
    for (Integer index: columnByIndex.keySet()) {
      SampleColumnEnum<?> column = columnByIndex.get(index);
      // Only the ID column is copied into every sample's map; the other entries of columnByIndex
      // are not used later.
      if (column.toString().equalsIgnoreCase(SampleColumnEnum.PROBE_ID.toString())) columnByIndexProbeIds.put(index, column);
    }

    // Any column headers which cannot be found in headerKeys must be samples so find them here
    List<String> sampleNames = new ArrayList<String>();
    for (String line1: columnNames) {
      for (String headerKey: headerKeys) {
        line1 = line1.replace(headerKey, "");
      }
      if (line1.startsWith("-")) {
        line1 = line1.replaceFirst("-", "");
      }

      if (!sampleNames.contains(line1) && !line1.equalsIgnoreCase("")) sampleNames.add(line1);
    }

    // Find indices
    for (String line1: columnNames) {
      // Check if this header value cannot be found in headerKeys
      if (line1.indexOf(TARGET_ID_HEADER) <= -1 && line1.indexOf(PROBE_ID_HEADER) <= -1) for (String headerKey: headerKeys) {
        // Check if this header key cannot be TARGET_ID or PROBE_ID
        if (headerKey.indexOf(TARGET_ID_HEADER) <= -1 && headerKey.indexOf(PROBE_ID_HEADER) <= -1)
        // If found, index of header value
        if (line1.indexOf(headerKey) != -1) {
          // Retrieve index of the first occurrence of '-' in header value
          int indexOfDash = line1.indexOf("-");
          // Stays null when the column has no dash, for example "DETECTION". With
          // "AVG_SIGNAL-LIVER1" it becomes "LIVER1".
          String sample = null;
          // If a dash was found, then extract string value from index of '-' till end of string
          if (indexOfDash > -1) sample = line1.substring(indexOfDash + 1);

          // If no mapping from sample to columns exists, then do so now (at first visit)
          if (!columnBySampleAndIndex.containsKey(sample) && !columnBySampleAndIndex.containsKey(dataName)) {
            // If no sample name was found, use main file name (dataName) as sample name
            if (sample == null) columnBySampleAndIndex.put(dataName, new LinkedHashMap<Integer, SampleColumnEnum<?>>(columnByIndexProbeIds));
            // Otherwise, use extracted sample name
            else columnBySampleAndIndex.put(sample, new LinkedHashMap<Integer, SampleColumnEnum<?>>(columnByIndexProbeIds));
          }
          // Get index of header value
          int indexOf = columnNames.indexOf(line1);
          // If sample name was found
          if (sample != null) {
            // Apply mapping from index to SampleColumnEnum of headerKey in mapping for this sample
            columnBySampleAndIndex.get(sample).put(indexOf, IlluminaExpressionReader.columnByHeader.get(headerKey));
          } else {
            // Otherwise, at this point this unnamed header value must be from dataName
            // Apply mapping from index to SampleColumnEnum of headerKey in mapping for dataName
            columnBySampleAndIndex.get(dataName).put(indexOf, IlluminaExpressionReader.columnByHeader.get(headerKey));
          }
          // One header matching headerKey has been found so searching headerKeys for this header value is done
          break;
        }
      }
    }


    // Keys follow the order in which samples first appear in the header; the data rows and the
    // returned arrays use this order.
    return columnBySampleAndIndex;
  }

  /**
   * Handles headers where the sample comes before a colon, for example "LIVER1:AVG_SIGNAL". Here
   * ProbeID takes precedence over TargetID, the opposite of the dash format.
   */
  private static Map<String, Map<Integer, SampleColumnEnum<?>>> parseWithColonSamples(String line, String dataName)
  {
    Map<String, Map<Integer, SampleColumnEnum<?>>> columnBySampleAndIndex = new LinkedHashMap<String, Map<Integer, SampleColumnEnum<?>>>();

    // The columns are split by tab only
    String[] columnHeaders = line.split("\t");
    // Upper-cased to match the keys; sample names taken from these headers are therefore upper
    // case too.
    List<String> columnNames = new ArrayList<String>();
    for (int i = 0; i < columnHeaders.length; i++) {
      columnNames.add(columnHeaders[i].toUpperCase());
    }
    // Mapping from index to SampleColumnEnum
    Map<Integer, SampleColumnEnum<?>> columnByIndex = new LinkedHashMap<Integer, SampleColumnEnum<?>>();

    // Check whether both ProbeID and TargetID columns are present
    boolean hasProbeAndTargetColumns = hasProbeAndTargetColumns(columnNames);
    // The scan stops at the first key whose matching column holds ':'. Every column matched before
    // that point is copied into each sample's map.
    for (String headerKey: headerKeys) {
      int indexOfHeaderKey = indexOfContaining(headerKey, columnNames);
      // Header key is found in columns
      if (indexOfHeaderKey > -1) {
        // If ':' is found break as we do not want to add SampleColumnEnum's for each sample at this point
        if (columnNames.get(indexOfHeaderKey).indexOf(":") > -1) break;
        // If not, add the SampleColumnEnum mapping
        // An exception to this rule if both ProbeID and TargetID is present in which case ProbeID column has precedence
        else if (!hasProbeAndTargetColumns || columnNames.get(indexOfHeaderKey).indexOf(TARGET_ID_HEADER) <= -1) columnByIndex.put(indexOfHeaderKey, IlluminaExpressionReader.columnByHeader.get(headerKey));
      }
    }

    // Find indices
    for (String line1: columnNames) {
      // Check if this header value cannot be found in headerKeys
      if (line1.indexOf(TARGET_ID_HEADER) <= -1 && line1.indexOf(PROBE_ID_HEADER) <= -1) for (String headerKey: headerKeys) {
        // Check if this header key cannot be TARGET_ID or PROBE_ID
        if (headerKey.indexOf(TARGET_ID_HEADER) <= -1 && headerKey.indexOf(PROBE_ID_HEADER) <= -1)
        // If found, index of header value
        if (line1.indexOf(headerKey) != -1) {
          // Retrieve index of the first occurrence of ':' in header value
          int indexOfDash = line1.indexOf(":");
          // For "LIVER1:AVG_SIGNAL" the sample becomes "LIVER1"; it stays null when there is no
          // colon.
          String sample = null;
          // If a colon was found, then extract string value from start of string till index of ':'
          if (indexOfDash > -1) sample = line1.substring(0, indexOfDash);

          // If no mapping from sample to columns exists, then do so now (at first visit)
          if (!columnBySampleAndIndex.containsKey(sample) && !columnBySampleAndIndex.containsKey(dataName)) {
            // If no sample name was found, use main file name (dataName) as sample name
            if (sample == null) columnBySampleAndIndex.put(dataName, new LinkedHashMap<Integer, SampleColumnEnum<?>>(columnByIndex));
            // Otherwise, use extracted sample name
            else columnBySampleAndIndex.put(sample, new LinkedHashMap<Integer, SampleColumnEnum<?>>(columnByIndex));
          }
          // Get index of header value
          int indexOf = columnNames.indexOf(line1);
          // If sample name was found
          if (sample != null) {
            // Apply mapping from index to SampleColumnEnum of headerKey in mapping for this sample
            columnBySampleAndIndex.get(sample).put(indexOf, IlluminaExpressionReader.columnByHeader.get(headerKey));
          } else {
            // Otherwise, at this point this unnamed header value must be from dataName
            // Apply mapping from index to SampleColumnEnum of headerKey in mapping for dataName
            columnBySampleAndIndex.get(dataName).put(indexOf, IlluminaExpressionReader.columnByHeader.get(headerKey));
          }
          // One header matching headerKey has been found so searching headerKeys for this header value is done
          break;
        }
      }
    }
    return columnBySampleAndIndex;
  }

  /**
   * Substring match that returns the first position, or -1. "SIGNAL" is therefore found in an
   * "AVG_SIGNAL" column.
   */
  private static int indexOfContaining(String string, List<String> list)
  {
    int index = 0;
    for (String s: list) {
      if (s.indexOf(string) > -1) return index;
      index++;
    }
    return -1;
  }

  /**
   * Substring test, so any column containing PROBEID or TARGETID counts toward the result.
   */
  private static boolean hasProbeAndTargetColumns(List<String> columns)
  {
    boolean hasProbeIDColumn = false;
    boolean hasTargetIDColumn = false;
    for (String column: columns) {
      if (!hasProbeIDColumn) {
        hasProbeIDColumn = column.indexOf(PROBE_ID_HEADER) > -1;
      }
      if (!hasTargetIDColumn) {
        hasTargetIDColumn = column.indexOf(TARGET_ID_HEADER) > -1;
      }
    }
    return hasProbeIDColumn && hasTargetIDColumn;
  }

}
