/*
 * Describes a read mapper option captioned "Default" with order value 10, and declares that it
 * keeps the input read order, keeps read annotations and can output unmapped reads.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.genomics.base.rnaseq.RnaSeqParameters;
import com.zalvevio.api.genomics.base.rnaseq.readmapper.RnaSeqReadMapper;
import com.zalvevio.api.genomics.base.rnaseq.readmapper.RnaSeqReadMapperInput;
import com.zalvevio.api.genomics.base.rnaseq.readmapper.RnaSeqReadMapperRegistrant;

public class ClassicRnaSeqReadMapperRegistrant implements RnaSeqReadMapperRegistrant {

  /**
   * Shared instance, so callers can reuse this one object instead of constructing the stateless
   * registrant again.
   */
  public static final RnaSeqReadMapperRegistrant INSTANCE = new ClassicRnaSeqReadMapperRegistrant();
  public static final String CAPTION = "Default";

  @Override
  public String getCaption() {
    return CAPTION;
  }

  @Override
  public int getOrder() {
    return 10;
  }

  @Override
  public RnaSeqReadMapper instantiateReadMapper(
    RnaSeqReadMapperInput input,
    RnaSeqParameters params) {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public boolean canPreserveInputReadsOrder() {
    return true;
  }

  @Override
  public boolean canPreserveInputReadAnnotations() {
    return true;
  }

  @Override
  public boolean canOutputUnmappedReads() {
    return true;
  }

}
