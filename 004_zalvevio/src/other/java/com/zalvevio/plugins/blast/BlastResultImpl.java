package com.zalvevio.plugins.blast;

import com.zalvevio.api.base.algorithm.blast.BlastOutputListIF;
import com.zalvevio.api.base.algorithm.blast.BlastResult;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutputList;

public final class BlastResultImpl implements BlastResult {

  private BlastOutputList blastOutputList;
  /**
   * queryCount is public and writable, so getQueryCount returns whatever was last assigned, not
   * only the constructor value.
   */
  public int queryCount = 0;
  private String reasonForPrematureStop;
  /**
   * The constructor never sets this; it stays null until setFatalException is called.
   */
  private Exception fatalException;

  public BlastResultImpl(BlastOutputList blastOutputList, String reasonForPrematureStop, int queryCount) {
    this.blastOutputList = blastOutputList;
    this.reasonForPrematureStop = reasonForPrematureStop;
    this.queryCount = queryCount;
  }

  /**
   * Used when an exception has occurred.
   * @param fatalException the exception that stopped the run
   */
  public void setFatalException(Exception fatalException) {
    this.fatalException = fatalException;
  }

  /**
   *
   * @return null if no fatal exception.
   */
  @Override
  public Exception getFatalException() {
    return fatalException;
  }

  public BlastOutputList getOutputList() {
    return blastOutputList;
  }

  /**
   *
   * @return the reason blast stopped before completion
   */
  @Override
  public String getReasonForPrematureStop() {
    return reasonForPrematureStop;
  }

  public int getQueryCount() {
    return queryCount;
  }

    @Override
    public BlastOutputListIF getBlastOutputList() {
        return getOutputList();
    }
}
