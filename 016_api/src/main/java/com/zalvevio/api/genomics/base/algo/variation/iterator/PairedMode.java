/*
 * Two ways of treating paired reads, ignoring broken pairs or using all reads; toString returns
 * each constant's readable label.
 */
package com.zalvevio.api.genomics.base.algo.variation.iterator;

public enum PairedMode {
    IGNORE_BROKEN_PAIRS("Ignore broken pairs"),
    USE_ALL("Use all reads");


    private String description;

    @Override
    public String toString() {
        return description;
    }

    PairedMode(String description) {
        this.description = description;
    }

}
