/*
 * Holds a variant with a fixed start, end and symbol array. getVariantSymbols returns the stored
 * array itself, not a copy, so anyone who changes it changes this variant.
 */
package com.zalvevio.genomics.base.algo.consensusfromvariants;

class MergedVariantDef extends VariantDef {

    private static final long serialVersionUID = 1;
    private final int mainStartPosition;
    private final int mainEndPosition;
    private final byte[] variantSymbols;

    public MergedVariantDef(int mainStartPosition, int mainEndPosition, byte[] variantSymbols) {
        this.mainStartPosition = mainStartPosition;
        this.mainEndPosition = mainEndPosition;
        this.variantSymbols = variantSymbols;
    }

    public int getMainStartPosition() {
        return this.mainStartPosition;
    }

    public int getMainEndPosition() {
        return this.mainEndPosition;
    }

    public byte[] getVariantSymbols() {
        return this.variantSymbols;
    }
}
