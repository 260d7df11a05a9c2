package com.zalvevio.api.base.algo.export.vcf;

import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;

/**
 * Drop-down key that enables user to select a valid chromosome name from the reference genome
 */
public interface ChromosomeSelectionKey extends Key<String> {

  /**
   * Track key whose genome supplies the valid chromosome names for this selection.
   */
  public ClcObjectKey getChromosomeDerivationKey();
}
