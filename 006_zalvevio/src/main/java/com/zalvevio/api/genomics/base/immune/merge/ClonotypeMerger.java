/*
 * Declares the merge operations: a general merge and two narrower ones, by CDR3 and by ambiguous
 * segments.
 */
package com.zalvevio.api.genomics.base.immune.merge;

public interface ClonotypeMerger {
  
  public <C extends MergeableClonotype> void merge(ClonotypeMergerInput<C> input);
  public <C extends MergeableClonotype> void mergeByCdr3(MergeByCdr3Input<C> input);
  public <C extends MergeableClonotype> void mergeByAmbiguousSegments(MergeByAmbiguousSegmentsInput<C> input);

}
