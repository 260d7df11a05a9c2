/*
 * Static helpers for variant import and export: storing and reading a total-coverage annotation on
 * a Variant, turning comma-separated cross-reference text into "dbSNP:" and "COSMIC:" labels,
 * spotting COSMIC labels, and parsing string arrays into numbers. No state is kept beyond
 * constants and the logger.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import org.slf4j.Logger;

public class VariantImportExportFacade {

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, "VariantImportExportFacade");

  /** Annotation key for the total coverage. */
  public static final String COVERAGE_ALL_KEY = "Coverage all";

  static final String DB_SNP = "dbSNP";
  static final String COSMIC = "COSMIC";

  static final char SPLIT_CHAR = ',';

  public static void setCoverageAll(Variant variant, Integer coverageAll) {
    updateAnnotation(variant, COVERAGE_ALL_KEY, coverageAll);
  }

  /**
   * Returns null both when no value is stored under the key and when the stored value is not an
   * Integer, because the cast failure is caught.
   */
  public static Integer getCoverageAll(Variant variant) {
    if (variant.getFirstAnnotation(COVERAGE_ALL_KEY) != null) {
      try {
        return (Integer) variant.getFirstAnnotation(COVERAGE_ALL_KEY);
      } catch (ClassCastException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Removes the key before adding the value, so a write replaces what was stored instead of adding
   * a second value for getFirstAnnotation to compete with.
   */
  private static void updateAnnotation(Variant variant, String key, Object value) {
    variant.removeAnnotation(key);
    variant.addAnnotation(key, value);
  }

  /**
   * Entries starting with "RS" become dbSNP labels with the number parsed as a long, and entries
   * starting with "COS" become COSMIC labels; other entries are dropped. For example "rs12,COSM5"
   * gives "dbSNP:12, COSMIC:COSM5". Returns null for null or empty input or when no entry matched.
   */
  public static String resolveDbXref(String source) {
    if (StringTools.isEmptyOrNull(source)) return null;

    final String[] sourceArray = StringTools.splitAndTrimEntries(source, SPLIT_CHAR);

    StringBuilder sb = null;
    for (String s : sourceArray) {
      if (s.toUpperCase().startsWith(("RS"))) {
        try {
          if (sb == null) {
            sb = new StringBuilder();
          } else {
            sb.append(", ");
          }
          sb.append(DB_SNP + ":" + Long.parseLong(StringTools.split(s.substring(2), SPLIT_CHAR)[0]));
        } catch (NumberFormatException e) {
          LOGGER.error("", e);
        }
      } else if (s.toUpperCase().startsWith(("COS"))) {
        try {
          if (sb == null) {
            sb = new StringBuilder();
          } else {
            sb.append(", ");
          }
          // Drops the first four characters, so "COSMCOS77" is stored as "COSMIC:COS77".
          if (s.toUpperCase().startsWith(("COSMCOS"))) {
            s = s.substring(4);
          }
          sb.append(COSMIC + ":" + s);
        } catch (NumberFormatException e) {
          LOGGER.error("", e);
        }
      }
    }

    if (sb != null) return sb.toString();
    return null;
  }

  /**
   * Prefix test is case-sensitive and looks only at the start, so a combined string such as
   * "dbSNP:12, COSMIC:COSM5" gives false.
   */
  public static boolean isCosmicDbXref(String dbXref) {
    return dbXref != null && dbXref.startsWith(COSMIC);
  }

  /**
   * Keeps entry order; any entry that is not an integer makes Integer.parseInt throw
   * NumberFormatException.
   */
  public static int[] stringArray2IntArray(String[] stringArray) {
    final int[] result = new int[stringArray.length];
    for (int i = 0; i < stringArray.length; i++) {
      result[i] = Integer.parseInt(stringArray[i]);
    }
    return result;
  }

  public static double[] stringArray2DoubleArray(String[] stringArray) {
    final double[] result = new double[stringArray.length];
    for (int i = 0; i < stringArray.length; i++) {
      result[i] = Double.parseDouble(stringArray[i]);
    }
    return result;
  }

}
