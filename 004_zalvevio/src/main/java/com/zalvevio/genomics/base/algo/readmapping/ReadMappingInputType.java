/*
 * Classifies a list of read inputs as single, paired-end or mixed by testing each object for being
 * a valid paired sequence list. Each kind carries a label that reports print.
 */
package com.zalvevio.genomics.base.algo.readmapping;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;

import java.util.Iterator;
import java.util.List;

public enum ReadMappingInputType {
  SINGLE("Single reads"), PAIRED("Paired-end reads"), MIXED("Mixed input including single and paired-end reads");

  private final String label;

  ReadMappingInputType(final String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }

  public static ReadMappingInputType detectInputType(final List<ClcObject> inputSequenceList) throws IllegalArgumentException {
    boolean hasSingleReads = false;
    boolean hasPairedReads = false;
    for (Iterator<ClcObject> i = inputSequenceList.iterator(); i.hasNext();) {
      final ClcObject seq = i.next();
      if (PairedSequenceListTools.isValidPairedSequenceList(seq)) {
        hasPairedReads = true;
      }
      else {
        hasSingleReads = true;
      }
    }
    // For example, one paired list and one plain read list set both flags and give MIXED.
    if (hasSingleReads && hasPairedReads) {
      return MIXED;
    }
    if (hasPairedReads) {
      return PAIRED;
    }
    if (hasSingleReads) {
      return SINGLE;
    }
    // Reached only for an empty list, since every element sets one of the two flags.
    throw new IllegalArgumentException("It was not possible to detect the input type.");
  }
}
