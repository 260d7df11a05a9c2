/*
 * Describes the read-only view of a clonotype that a corrector needs: its chain, its CDR3 bytes
 * and its segment ids per segment type.
 */
package com.zalvevio.api.genomics.base.immune.correct;

import com.zalvevio.api.genomics.base.immune.references.Chain;
import com.zalvevio.api.genomics.base.immune.references.SegmentId;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

import java.util.List;

public interface CorrectableClonotype {
  
  Chain getChain();
  byte[] getCdr3Bytes();
  List<? extends SegmentId> getSegmentIds(SegmentType type);

}
