package com.zalvevio.api.genomics.base.io.rnaseq.smallrna;

import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;

/**
 * CAS builder that also reports how many reads it matched.
 */
public interface SmallRnaAnnotateCasBuilder extends CasBuilder
{
  /**
   * Get the total number of reads matched by this builder
   * @return Mapped reads
   */
  int getMappedCount();
}
