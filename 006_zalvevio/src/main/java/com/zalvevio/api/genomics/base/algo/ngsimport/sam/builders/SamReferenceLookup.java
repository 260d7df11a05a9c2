package com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders;

import htsjdk.samtools.SAMRecord;

/**
 * A parsing context for {@link SamBuilder}s to do lookups on current
 * state of the parsed SAM file.
 */
public interface SamReferenceLookup {

  /**
   * Tells whether the reference this record maps to is circular.
   */
  boolean isReferenceCircular(SAMRecord rec);
}
