package com.zalvevio.api.clc.algorithms.variation;

/**
 * Runtime exception that indicates an error while predicting amino acid
 * changes for a CDS annotation.
 *
 */
public class IllegalCodonStateException extends RuntimeException {

  /**
   * Fixed serial version for serialization compatibility.
   */
  private static final long serialVersionUID = 1;

  public IllegalCodonStateException(String transcript, String gene, int cdsPos, Throwable cause) {
    // The message names the gene and CDS position; the cause is kept for the stack trace.
    super("An error was encountered while predicting amino acid changes "
            + "for CDS annotation ["+ gene +"] at position " + cdsPos + ". "
            + "Please check the CDS track for errors, such as duplicate stop codons."
            + " If possible, reimport the CDS track, preferably in GFF3 format.", cause);
  }
}
