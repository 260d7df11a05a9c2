/*
 * Declares the single entry point that corrects a batch of clonotypes described by one input
 * object.
 */
package com.zalvevio.api.genomics.base.immune.correct;

public interface ClonotypeCorrector {
  
  public void correctClonotypes(ClonotypeCorrectorInput input);

}
