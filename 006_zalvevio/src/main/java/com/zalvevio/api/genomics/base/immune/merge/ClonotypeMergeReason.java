/*
 * Lists why a clonotype was merged into another, each reason carrying a short caption for display.
 */
package com.zalvevio.api.genomics.base.immune.merge;

public enum ClonotypeMergeReason {
  CDR3("similar CDR3"),
  MISSING_C("without C segment"),
  IDENTICAL("identical"),
  IDENTICAL_DUE_TO_MERGING("identical due to preceding merging");

  private final String caption;
  
  private ClonotypeMergeReason(String caption) {
    this.caption = caption;
  }
  
  public String getCaption() {
    return caption;
  }
}
