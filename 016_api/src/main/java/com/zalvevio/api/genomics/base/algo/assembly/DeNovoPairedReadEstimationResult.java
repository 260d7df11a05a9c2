/*
 * Turns a tab-separated distance estimation file into one result per read object, pairing each
 * object with minimum and maximum paired-read distances and a readable status. parseFile reads the
 * file line by line and hands each line to parseRow. parseRow looks up the read objects listed
 * under the file name in the first column and gives each of them the same values. Status codes are
 * translated through a fixed table, and only that table's success text counts as a successful
 * estimate.
 */
package com.zalvevio.api.genomics.base.algo.assembly;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Result from paired-end read distance estimation. (As a result of this estimation information about the distances
 * between paired reads are reported).
 */
public class DeNovoPairedReadEstimationResult {

  public static final String EVERYTHING_OK = "Ok";

  private static final String UNKNOWN_STATUS = "Unknown status from de novo";

  private static final String COLUMN_DELIMITER = "\t";
  /**
   * Maps the status codes in the fifth column to messages; any code not in the table becomes
   * UNKNOWN_STATUS, and NO_DATA and NOT_ENOUGH_DATA share one message.
   */
  private static final Map<String, String> COMMENT_DESCRIPTIONS = new HashMap<>();

  static {
    COMMENT_DESCRIPTIONS.put("DISTANCE_ESTIMATED", EVERYTHING_OK);
    COMMENT_DESCRIPTIONS.put("NO_DATA", "Too few reads mapped as pairs to estimate the paired read distance.");
    COMMENT_DESCRIPTIONS.put("NOT_ENOUGH_DATA", "Too few reads mapped as pairs to estimate the paired read distance.");
    COMMENT_DESCRIPTIONS.put("NEGATIVE_DISTANCE", "Negative paired read distance estimated and not used. The orientation might be specified wrong?");
    COMMENT_DESCRIPTIONS.put("AMBIGIOUS_DISTANCE", "Multiple paired read distances detected.");
    COMMENT_DESCRIPTIONS.put("WRONG_DIRECTION", "Wrong orientation of paired reads. The orientation might be specified wrong?");
    COMMENT_DESCRIPTIONS.put("UNKNOWN_ERROR", "Unknown error while estimating the paired read distance.");
  }

  private final ClcObject clcObject;
  private final int minDist;
  private final int maxDist;
  private final String commentDesc;

  private DeNovoPairedReadEstimationResult(ClcObject o, int minDist, int maxDist, String commentDesc) {
    this.clcObject = o;
    this.minDist = minDist;
    this.maxDist = maxDist;
    this.commentDesc = commentDesc;
  }

  public ClcObject getClcObject() {
    return clcObject;
  }

  public int getMinDist() {
    return minDist;
  }

  public int getMaxDist() {
    return maxDist;
  }

  public String getCommentDesc() {
    return commentDesc;
  }

  public boolean successEstimating() {
    // True only for rows whose code was DISTANCE_ESTIMATED, the one code mapped to EVERYTHING_OK.
    return commentDesc.equals(EVERYTHING_OK);
  }

  public static List<DeNovoPairedReadEstimationResult> parseFile(File file, Map<String, List<ClcObject>> readGroups) throws IOException, ParseException, NumberFormatException {
    // Decodes with the platform default charset, and every line, including blank ones, is passed
    // to parseRow.
    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
    List<DeNovoPairedReadEstimationResult> results = new ArrayList<>();
    try {
      String line = reader.readLine();
      while (line != null) {
        List<DeNovoPairedReadEstimationResult> rowResults = parseRow(line, readGroups);
        results.addAll(rowResults);
        line = reader.readLine();
      }
      return results;
    } finally {
      reader.close();
    }
  }

  private static List<DeNovoPairedReadEstimationResult> parseRow(String line, Map<String, List<ClcObject>> readGroups) throws ParseException, NumberFormatException {
    // If the file name passes the check, a line with fewer than five columns throws
    // ArrayIndexOutOfBoundsException; column 1 is never read.
    String[] cols = line.split(COLUMN_DELIMITER);
    String file1 = cols[0];

    // An unknown file name aborts the whole parse with an unchecked exception, so no partial
    // results are returned.
    if (!readGroups.containsKey(file1)) {
      throw new RuntimeException("Unknown read file in paired read estimation file: " + file1);
    }

    List<DeNovoPairedReadEstimationResult> rowResults = new ArrayList<>();

    Integer minDist = Integer.parseInt(cols[2]);
    Integer maxDist = Integer.parseInt(cols[3]);
    String commentId = cols[4];
    // For example, "WRONG_DIRECTION" gives the orientation message, while an unlisted code such as
    // "FOO" gives UNKNOWN_STATUS.
    String commentDesc = COMMENT_DESCRIPTIONS.containsKey(commentId) ? COMMENT_DESCRIPTIONS.get(commentId) : UNKNOWN_STATUS;

    // A successful estimate with a negative minimum distance is annotated with a distance of 0
    if (commentDesc.equals(EVERYTHING_OK) && minDist < 0) {
      minDist = 0;
    }

    // Hand out the same result to all read objects from this file.
    List<ClcObject> readObjects = readGroups.get(file1);
    for (ClcObject o : readObjects) {
      rowResults.add(new DeNovoPairedReadEstimationResult(o, minDist, maxDist, commentDesc));
    }

    return rowResults;
  }
}
