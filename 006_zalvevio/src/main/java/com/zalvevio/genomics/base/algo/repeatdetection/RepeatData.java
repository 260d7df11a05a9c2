/*
 * Immutable value pairing a variant's index with the offset nearest to it; both are fixed in the
 * constructor and only read through the getters afterwards.
 */
package com.zalvevio.genomics.base.algo.repeatdetection;

public class RepeatData {

    private final int variantIndex;
    private final int offsetNearestToVariant;

    public RepeatData(int variantIndex, int offsetNearestToVariant) {
        this.variantIndex = variantIndex;
        this.offsetNearestToVariant = offsetNearestToVariant;
    }

    public int getOffsetNearestToVariant() {
        return offsetNearestToVariant;
    }

    public int getVariantIndex() {
        return variantIndex;
    }
}
