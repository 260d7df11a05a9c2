/*
 * Exposes an alignment both as a basic and as a scattered local alignment, with a wrapped flag and
 * index-based lookup of main and read symbols.
 */
package com.zalvevio.api.genomics.base.algo.variation.iterator;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

public interface AlignmentInfo {
  BasicLocalAlignment getBasicLocalAlignment();

  ScatteredLocalAlignment getScatteredLocalAlignment();

  boolean isWrapped();

  byte getMainSymbol(int index);

  byte getReadSymbol(int index);

}
