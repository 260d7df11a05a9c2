/*
 * Source of sequences that exposes only how many it holds.
 */
package com.zalvevio.base.algo.alignment.pairwise.search;

public interface Database {
    public int getSequenceCount();
}
