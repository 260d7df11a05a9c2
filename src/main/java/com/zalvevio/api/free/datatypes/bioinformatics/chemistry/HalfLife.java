package com.zalvevio.api.free.datatypes.bioinformatics.chemistry;

/**
 * The half-life of a protein by its N-terminal amino acid, in mammals, yeast and E. coli, as text
 * (e.g. "4.4 hours", "&gt;20 hours").
 */
public final class HalfLife {

    private final String mammalianValue;
    private final String yeastValue;
    private final String coliValue;

    public HalfLife(String mammalianValue, String yeastValue, String coliValue) {
        this.mammalianValue = mammalianValue;
        this.yeastValue = yeastValue;
        this.coliValue = coliValue;
    }

    public String getMammalianValue() {
        return mammalianValue;
    }

    public String getYeastValue() {
        return yeastValue;
    }

    public String getColiValue() {
        return coliValue;
    }

    @Override
    public String toString() {
        return mammalianValue + ", " + yeastValue + ", " + coliValue;
    }
}
