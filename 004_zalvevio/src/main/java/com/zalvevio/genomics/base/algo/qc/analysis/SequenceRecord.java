/*
 * Takes a snapshot of a sequence's name, length and symbols, truncated to maxReadLength, plus its
 * quality scores when requested and available. This gives every analysis task the same bounded
 * view of a read.
 */
package com.zalvevio.genomics.base.algo.qc.analysis;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;

import java.util.Arrays;

/* package */ class SequenceRecord {

  /* package */ final String name;
  /* package */ final int length;
  /* package */ final byte[] symbols;
  /* package */ final byte[] qualities;

  /* package */ SequenceRecord(BasicSequence sequence, int maxReadLength, boolean hasQuality) {
    name = sequence.getName();
    // Truncation here is what keeps every task's per-position arrays in bounds.
    length = Math.min(maxReadLength, sequence.getLength());
    byte[] q = null;
    if (length > 0) {
      symbols = sequence.getSymbols(0, length);
      // Qualities stay null unless they are both requested and present; quality analysis skips
      // such records.
      if (hasQuality && TraceDataTools.hasQualityScores(sequence)) {
        byte[] allQ = TraceDataTools.getAllQualityScores(sequence);
        // Keeps only the first length scores, so the qualities line up with the truncated symbols.
        q = Arrays.copyOf(allQ, length);
      }
    } else {
      symbols = null;
    }
    qualities = q;
  }

}
