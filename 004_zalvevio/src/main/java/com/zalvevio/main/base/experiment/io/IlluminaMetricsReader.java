/*
 * Turns tab-separated Illumina metrics text into one ExpressionArray per header block. Each line
 * with "Analysis Name" starts a new ExpressionArrayBuilder and its column list, and records where
 * the Signal, Detection and Detection p-value columns sit. The data rows that follow are fed into
 * the current builder, and each builder's first array is returned at the end. Header lines must
 * come before the data they describe.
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
import java.util.List;

/**
 * IlluminaMetricsReader is a class designed to import Illumina metrics files
 * 
 * 
 */
public class IlluminaMetricsReader {
  /*
   * Define strings used in the import process
   */
  public static final String ANALYSIS_NAME_HEADER = "Analysis Name";
  public static final String PROBE_SET_NAME_HEADER = "Probe Set Name";
  /**
   * Signal, Detection and Detection p-value must match a header cell exactly, so a cell such as
   * "Signal p-value" is not taken as Signal; only the probe set name header is matched by
   * containment.
   */
  public static final String SIGNAL_HEADER = "Signal";
  public static final String DETECTION_HEADER = "Detection";
  public static final String DETECTION_PVALUE_HEADER = "Detection p-value";





  // Do not instantiate class
  private IlluminaMetricsReader()
  {
  }



  public static List<ExpressionArray> readExpressionArrays(BufferedReader reader, ApplicationContext context,
      Activity activity) throws IOException, ParseException, PersistenceException
  {


    // Data rows are read at fixed positions: column 1 holds the probe set name and column 2 the
    // probe ID.
    final int probeSetNameIndex = 1;
    final int featureIDIndex = 2;
    // These are set from the most recent header line and used by every data row after it.
    int signalIndex = -1;
    int callIndex = -1;
    int pvalueIndex = -1;
    
    // Starts at -1 so the first header makes it 0, keeping it in step with builderList and
    // sampleColumnsList.
    int arrayNumber = -1;

    List<ExpressionArrayBuilder> builderList = new ArrayList<ExpressionArrayBuilder>();
    List<List<SampleColumnEnum<?>>> sampleColumnsList = new ArrayList<List<SampleColumnEnum<?>>>();
    ExpressionArrayBuilder builder = null;

    // Set only once, by the first data row of the file
    boolean resetProbeIndex = true;
    // Row number passed to addData; it counts every data row in the file.
    int probeIndex = 0;
    int valueIndex = 0;
    
    String probeSetName = null;

    // Iterate each line in file
    String line = reader.readLine();

    while (line != null) {

      if (line.contains("Metrics Tab") || line.length() == 0) {
        // Read next line
        line = reader.readLine();
        continue;
      }
      // Handle header
      else if (line.contains(ANALYSIS_NAME_HEADER)) {  // This is header

        builder = new ExpressionArrayBuilder();
        
        String[] headers = line.split("\t");

        arrayNumber++;
        
        builderList.add(builder);

        // Figure out where we find the data we want
        for (int i = 0; i < headers.length; i++) {
          try {
            // The probe set name cell creates this header's column list, so it must come before
            // the other recognised cells for get(arrayNumber) to reach the new list.
            if (headers[i].contains(PROBE_SET_NAME_HEADER)) {
              List<SampleColumnEnum<?>> sampleColumns = new ArrayList<SampleColumnEnum<?>>();
              sampleColumns.add(SampleColumnEnum.PROBE_ID);
              sampleColumnsList.add(sampleColumns);
            } else if (headers[i].equals(SIGNAL_HEADER)) {
              sampleColumnsList.get(arrayNumber).add(SampleColumnEnum.EXPR_VAL);
              signalIndex = i;
            } else if (headers[i].equals(DETECTION_HEADER)) {
              sampleColumnsList.get(arrayNumber).add(SampleColumnEnum.ABS_PRES_CALL);
              callIndex = i;
            } else if (headers[i].equals(DETECTION_PVALUE_HEADER)) {
              sampleColumnsList.get(arrayNumber).add(SampleColumnEnum.ABS_PRES_PVALUE);
              pvalueIndex = i;
            }
          }
          catch (NullPointerException e) {
            throw new ParseException("Feature ID's not available for array number " + arrayNumber, 0);
          }

        }

      } else { // Handle data row

        // Add probe information
        String probeID;
        String[] dataLine = line.split("\t");

        // The first data row names the array after its column 1 value and registers its column
        // list with the builder.
        if (resetProbeIndex) {
          probeSetName = dataLine[probeSetNameIndex];
          builder.addExpressionArray(probeSetName, sampleColumnsList.get(arrayNumber));
          resetProbeIndex = false;
        }

        probeID = dataLine[featureIDIndex];
        valueIndex = 0;
        // For the header "Analysis Name, Probe Set Name, Feature, Signal, Detection, Detection
        // p-value", the indexes are 3, 4 and 5. The row "A, P1, F9, 12.5, P, 0.01" then adds F9,
        // 12.5, P and 0.01 at value indexes 0 to 3.
        builder.addData(probeSetName, probeIndex, valueIndex++, probeID);

        // Add probe signal (that is the "Signal", not the "Signal p-value", "Detection", or "Detection p-value"
        if (sampleColumnsList.get(arrayNumber).contains(SampleColumnEnum.EXPR_VAL)) builder.addData(probeSetName, probeIndex, valueIndex++, dataLine[signalIndex]);
        
        if (sampleColumnsList.get(arrayNumber).contains(SampleColumnEnum.ABS_PRES_CALL)) builder.addData(probeSetName, probeIndex, valueIndex++, dataLine[callIndex]);
        
        if (sampleColumnsList.get(arrayNumber).contains(SampleColumnEnum.ABS_PRES_PVALUE)) builder.addData(probeSetName, probeIndex, valueIndex++, dataLine[pvalueIndex]);
        probeIndex++;
      }
      // Read next line
      line = reader.readLine();
    }

    // Build ExpressionArrays and return
    List<ExpressionArray> expressionArrays = new ArrayList<ExpressionArray>();
    for (ExpressionArrayBuilder b: builderList) {
      // Each builder holds one array, so only the first element of its result is kept.
      expressionArrays.add(b.createExpressionArrays("Imported from Metrics file", context).get(0));
    }
    return expressionArrays;
  }
}
