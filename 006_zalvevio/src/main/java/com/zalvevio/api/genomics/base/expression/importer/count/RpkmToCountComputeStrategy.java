package com.zalvevio.api.genomics.base.expression.importer.count;

import java.util.Collection;

/**
 * A RPKM-to-count compute strategy is used to compute counts based on the RPKM
 * values computed from an expression track input.
 *
 */
public interface RpkmToCountComputeStrategy {
    /**
     * Fills in the count value of a collection of {@link RpkmToCountComputable}s, given a total mapsize.
     *
     * @param computables computables
     * @param totalMapsize total mapsize
     */
    void computeCountFromRpkm(Collection<? extends RpkmToCountComputable> computables, int totalMapsize);
}
