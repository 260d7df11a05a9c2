/*
 * Defines a fluent receiver through which a corrector reports corrected segment ids. A caller
 * opens a correction with beginCorrection, picks a clonotype with forClonotype, sets ids per
 * segment type, then closes with endCorrection to get the callback back.
 */
package com.zalvevio.api.genomics.base.immune.correct;

import com.zalvevio.api.genomics.base.immune.references.SegmentId;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

import java.util.List;

public interface ClonotypeCorrectorCallback {
  
  public CorrectionReceiver beginCorrection();
  
  /**
   * Each method returns a receiver or the callback itself, so a whole correction can be written as
   * one chained call.
   */
  public static interface CorrectionReceiver {
    public CorrectionReceiver forClonotype(CorrectableClonotype clonotype);
    public CorrectionReceiver setSegmentIds(SegmentType type, List<? extends SegmentId> segmentIds);
    public ClonotypeCorrectorCallback endCorrection();
  }

}
