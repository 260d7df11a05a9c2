/*
 * Describes a clonotype as seen by an exporter: count, frequency, chain, CDR3 nucleotide and amino
 * acid text and productive status, plus optional segment ids and positions.
 */
package com.zalvevio.api.genomics.base.immune.export;

import com.zalvevio.api.genomics.base.immune.clonotype.ProductiveStatus;
import com.zalvevio.api.genomics.base.immune.references.Chain;
import com.zalvevio.api.genomics.base.immune.references.SegmentId;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

import java.util.Collection;
import java.util.Collections;

public interface ExportableClonotype {
  
  int getCount();
  double getFrequency();
  Chain getChain();
  String getCdr3();
  String getAminoAcid();
  ProductiveStatus getProductiveStatus();
  
  /**
   * The defaults give no segment ids and null positions, so implementors only override these when
   * they carry segment data.
   */
  default Collection<? extends SegmentId> getSegmentIds(SegmentType type) {
    return Collections.emptyList();
  }
  
  default Integer getEnd(SegmentType type) {
    return null;
  }
  
  default Integer getStart(SegmentType type) {
    return null;
  }

}
