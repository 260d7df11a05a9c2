/*
 * Finds the bounds of a sequence's good region, then extracts that region using those bounds.
 */
package com.zalvevio.api.genomics.base.algo.trim;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

public interface Trimmer {
    DoubleInt getGoodRegionBounds(BasicSequence sequence);

    BasicSequence extractGoodRegion(BasicSequence in, DoubleInt pos);
}
