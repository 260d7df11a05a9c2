package com.zalvevio.api.clc.util.bioinformatics.blast;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHsp;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastServerSettings;
import com.zalvevio.api.clc.search.ncbi.EntrezQuery;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.Map;

/**
 * Utility methods for dealing with BLAST functionality.
 */
public class BlastTools {

  /**
   * Returns the database name on which BLAST was run.
   */
  public static String getDatabase(BlastOutput output) {
    // Only blastn, blastx and tblastx search nucleotide databases; every other program name,
    // including null, maps to the protein database.
    String program = output.getProgram();
    if ("blastn".equals(program) || "blastx".equals(program) || "tblastx".equals(program)) {
      return EntrezQuery.NUCLEOTIDE.getDbName();
    } else {
      return EntrezQuery.PROTEIN.getDbName();
    }
  }

  /**
   * Creates the BlastServerSettings specified by the preferenceManager passed.
   * 
   * @param workbenchManager the workbench manager
   * @return the BlastServerSettings instance made from the parameters in preferencemanager
   */
  public static BlastServerSettings createServerSettings(WorkbenchManager workbenchManager) {
    // Preferences are stored as strings; a missing or non-numeric value makes parsing throw
    // NumberFormatException, and a non-string value gives a ClassCastException.
    Map blastPreferences =
        (Map) workbenchManager.getPreferenceManager().getPluginById("blast_plugin_preferences")
            .getPreferences();
    int maxSimultanousRequests =
        Integer.parseInt((String) blastPreferences.get("maxSimultanousRequests"));
    long delayBetweenRequests = Long.parseLong((String) blastPreferences.get("delayBetweenRequests"));
    // A missing url is passed on as null.
    String url = (String) blastPreferences.get("url");
    return new BlastServerSettings(url, maxSimultanousRequests, delayBetweenRequests);
  }

  /**
   * Moves an accession-like field of a "|"-separated name into the accession, e.g. "P12345|Kinase"
   * becomes accession "P12345", name "Kinase". Objects that are neither lists nor sequences are
   * left unchanged.
   */
  public static void correctWrongLabels(ClcObject[] object) {
    for (int i = 0; i < object.length; i++) {
      if (object[i] instanceof SequenceList) {
        SequenceList list = (SequenceList) object[i];
        // Lists with more than 10000 sequences are skipped entirely, leaving all their names as
        // they are.
        if (list.size() <= 10000) {
          for (int j = 0; j < list.size(); j++) {
            if (list.getSequence(j).getName().indexOf("|") != -1) {
              String tmp0 = list.getSequence(j).getName().split("\\|")[0];
              String tmp1 = list.getSequence(j).getName().split("\\|")[1];
              // The first field is tested before the second, so when both look like accessions the
              // first wins. Only the first two fields are used; any further fields are dropped
              // from the name.
              if (tmp0
                  .trim()
                  .matches(
                      "[a-zA-Z]{1}\\d{5}|[a-zA-Z]{2}\\d{4}|[a-zA-Z]{1}\\d{1,3}[a-zA-Z]{1,3}\\d{1,3}|[a-zA-Z]{1}\\d{1}[a-zA-Z]{1}\\d{1}[a-zA-Z]{1}\\d{1}")) {
                ((SequenceList) object[i]).getSequence(j).setAccession(tmp0);
                ((SequenceList) object[i]).getSequence(j).setName(tmp1);
              } else if (tmp1
                  .trim()
                  .matches(
                      "[a-zA-Z]{1}\\d{5}|[a-zA-Z]{2}\\d{4}|[a-zA-Z]{1}\\d{1,3}[a-zA-Z]{1,3}\\d{1,3}|[a-zA-Z]{1}\\d{1}[a-zA-Z]{1}\\d{1}[a-zA-Z]{1}\\d{1}")) {
                ((SequenceList) object[i]).getSequence(j).setAccession(tmp1);
                ((SequenceList) object[i]).getSequence(j).setName(tmp0);
              }
            }
          }
        }
      } else if (object[i] instanceof Sequence) {
        correctWrongLabel((Sequence) object[i]);
      }
    }
  }

  /**
   * Same rule as for list entries: names without "|" or with no accession-like field in either
   * position are left unchanged.
   */
  public static void correctWrongLabel(Sequence object) {
    if (object.getName().indexOf("|") != -1) {
      String tmp0 = object.getName().split("\\|")[0];
      String tmp1 = object.getName().split("\\|")[1];
      if (tmp0
          .trim()
          .matches(
              "[a-zA-Z]{1}\\d{5}|[a-zA-Z]{2}\\d{4}|[a-zA-Z]{1}\\d{1,3}[a-zA-Z]{1,3}\\d{1,3}|[a-zA-Z]{1}\\d{1}[a-zA-Z]{1}\\d{1}[a-zA-Z]{1}\\d{1}")) {
        object.setAccession(tmp0);
        object.setName(tmp1);
      } else if (tmp1
          .trim()
          .matches(
              "[a-zA-Z]{1}\\d{5}|[a-zA-Z]{2}\\d{4}|[a-zA-Z]{1}\\d{1,3}[a-zA-Z]{1,3}\\d{1,3}|[a-zA-Z]{1}\\d{1}[a-zA-Z]{1}\\d{1}[a-zA-Z]{1}\\d{1}")) {
        object.setAccession(tmp1);
        object.setName(tmp0);
      }
    }
  }

  /**
   * Gets the maximum identity percent value for all blast hsps for BlastHit 
   * @param hit the hit to iterate through and find maximum identity percent
   * @return the maxumim identity percent
   */
  public static double getMaxIdentityPercent(BlastHit hit) {
    // Starting at 0 means a hit with no HSPs returns 0, and a negative value is never returned.
    double max = 0;
    BlastHsp[] hsps = hit.getHsps();
    for (int i = 0; i < hsps.length; i++) {
      max = Math.max(max, hsps[i].getIdentityPercent());
    }
    return max;
  }
  
  /**
   * Gets the maximum positive percent value for all blast hsps for BlastHit 
   * @param hit the hit to iterate through and find maximum positive percent
   * @return the maxumim positive percent
   */
  public static double getMaxPosivityPercent(BlastHit hit) {
    // Starting at 0 means a hit with no HSPs returns 0, and a negative value is never returned.
    double max = 0;
    BlastHsp[] hsps = hit.getHsps();
    for (int i = 0; i < hsps.length; i++) {
      max = Math.max(max, hsps[i].getPositivePercent());
    }
    return max;
  }
}
