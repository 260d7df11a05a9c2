/*
 * Gives SAM builders access to the reference lookup of the current parsing state.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders;

public interface SamContext {
  SamReferenceLookup getReferenceLookup();
}
