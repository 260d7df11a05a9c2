/*
 * Immutable pair of flags that choose whether non-specific matches and broken pairs are ignored;
 * both are set once in the constructor.
 */
package com.zalvevio.api.genomics.base.algo.variation;

public class ReadFilters {
    public final boolean ignoreNonspecificMatches;
    public final boolean ignoreBrokenPairs;

    public ReadFilters(boolean ignoreNonspecificMatches, boolean ignoreBrokenPairs) {
        this.ignoreNonspecificMatches = ignoreNonspecificMatches;
        this.ignoreBrokenPairs = ignoreBrokenPairs;
    }
}
