/*
 * Receiver that is handed scattered local alignments one at a time through unfilteredMatch.
 */
package com.zalvevio.api.genomics.base.algo.variation.iterator;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

public interface UnfilteredMatchReceiver {

  void unfilteredMatch(ScatteredLocalAlignment scatteredLocalAlignment);

}
