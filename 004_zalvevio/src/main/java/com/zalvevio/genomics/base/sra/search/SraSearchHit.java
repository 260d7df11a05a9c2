/*
 * Pairs the experiment metadata of a search hit with its runInfo object, hashing and comparing on
 * both and printing the runInfo accession.
 */
package com.zalvevio.genomics.base.sra.search;

public final class SraSearchHit {
  private final SraExperimentMetadata experiment;
  private final XLogPCalculator runInfo;

  public SraSearchHit(final SraExperimentMetadata experiment, final XLogPCalculator runInfo) {
    this.experiment = experiment;
    this.runInfo = runInfo;
  }

  public SraExperimentMetadata getExperiment() {
    return experiment;
  }

  public XLogPCalculator getRunInfo() {
    return runInfo;
  }

  /**
   * Copies both parts through their own copy methods. This method, equals, hashCode and toString
   * all dereference both fields, so neither may be null.
   */
  public SraSearchHit copy() {
    return new SraSearchHit(experiment.copy(), runInfo.copy());
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof SraSearchHit
        && ((SraSearchHit) other).getRunInfo().equals(runInfo)
        && ((SraSearchHit) other).getExperiment().equals(experiment);
  }

  @Override
  public int hashCode() {
    int result = 17;
    result = 31 * result + experiment.hashCode();
    result = 31 * result + runInfo.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return runInfo.getAccession();
  }
}
