package com.zalvevio.api.clc.datatypes.bioinformatics.protcleavage;

/**
 * A protease holds the data to do the enzymatic cleavage of a protein.
 *
 */
public class Protease {

    /**
     * regEx is a java.util.regex pattern, matched in getCuts against the upper-cased sequence.
     */
    private String name, regEx;
    /**
     * The number of residues back from the match end where cleavage happens; 0 cuts right after
     * the match.
     */
    private int cut;

    /**
     * Constructor
     */
    public Protease(String name, int cut, String ex) {
        super();
        this.name = name;
        this.cut = cut;
        this.regEx = ex;
    }

    /**
     * How many residues to shift the cut
     */
    public int getCut() {
        return cut;
    }

    /**
     * The cut sites
     */
    public String getRegEx() {
        return regEx;
    }

    /**
     * Name of the enzyme
     */
    public String getName() {
        return name;
    }

    /**
     * Name is used for display
     */
    @Override
    public String toString() {
        return name;
    }
}
