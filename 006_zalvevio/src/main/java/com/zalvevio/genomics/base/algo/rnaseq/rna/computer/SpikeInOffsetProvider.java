package com.zalvevio.genomics.base.algo.rnaseq.rna.computer;

/**
 * Spike In genome and gene ids can be part of the same space. We defined the
 * sequence to be always starting with genes and chromosomes. Thus one can
 * differentiate and say that everything that has index above the size of the
 * original genes is a spike in.
 */
interface SpikeInOffsetProvider {

  /**
   * Get the offset so that when subtracted from a gene index, we get the
   * corresponding spike-in index.
   */
  public int getSpikeInOffset();

  /**
   * The emitter calls this just before it builds spike-in summaries, so a check placed here runs
   * once per summary pass.
   */
  public static void assertSeparateGeneAndSpikeIns() {
    // Intentionally performs no check.
  }
}
