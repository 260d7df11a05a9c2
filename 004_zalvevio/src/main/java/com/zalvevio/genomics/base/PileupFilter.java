/*
 * Accepts or rejects one symbol, judged from the PileupCounts it appears in.
 */
package com.zalvevio.genomics.base;

public interface PileupFilter {
    boolean accept(PileupCounts counts, byte symbol);
}
