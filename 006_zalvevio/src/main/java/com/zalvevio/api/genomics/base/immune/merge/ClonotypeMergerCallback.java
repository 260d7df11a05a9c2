/*
 * Receives, for each absorbing clonotype, all the absorbments that merge other clonotypes into it.
 */
package com.zalvevio.api.genomics.base.immune.merge;

import java.util.Collection;

public interface ClonotypeMergerCallback<C extends MergeableClonotype> {
  
  public void absorb(C absorbent, Collection<? extends ClonotypeAbsorbment<C>> absorbments);

}
