package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.math.Vector3;

/**
 * Static constants backed up by knowledge of the different nucleotide symbols, both in standard form and others
 */
public enum NucleotideType {

    /**
     * Each standard symbol equals its constant name, so fromString(getSymbol()) returns the same
     * constant. CUSTOM's "N/A" does not round-trip.
     */
    DA("Adenosine", "DA", "A", NucleicAcidType.DNA),
    DC("Cytidine", "DC", "C", NucleicAcidType.DNA),
    DG("Guanosine", "DG", "G", NucleicAcidType.DNA),
    DT("Thymidine", "DT", "T", NucleicAcidType.DNA),

    A("Adenosine", "A", "A", NucleicAcidType.RNA),
    C("Cytidine", "C", "C", NucleicAcidType.RNA),
    G("Guanosine", "G", "G", NucleicAcidType.RNA),
    U("Uridine", "U", "U", NucleicAcidType.RNA),

    CUSTOM("Non-standard", "N/A", "?", NucleicAcidType.UNKNOWN);

    private String name; // Full name of nucleotide. For instance "Adenosine".
    private String symbol; // Symbol of nucleotide. For instance "DA".
    private String oneLetterSymbol; // 1-letter symbol of nucleotide. For instance "A".
    private NucleicAcidType nucleicType; // DNA, RNA or unknown

    public enum NucleicAcidType {
        DNA, RNA, UNKNOWN
    }

    NucleotideType(String name, String symbol, String oneLetterSymbol, NucleicAcidType type) {
        this.name = name;
        this.nucleicType = type;
        this.symbol = symbol;
        this.oneLetterSymbol = oneLetterSymbol;
    }

    /**
     * @return The base-pair matching nucleotide type. Note that this only makes sense if the helix is paired correctly!
     */
    public NucleotideType getPairedType() {
        // CUSTOM has no partner and falls through to return CUSTOM.
        switch (this) {
        case DA:
            return DT;
        case DC:
            return DG;
        case DG:
            return DC;
        case DT:
            return DA;
        case A:
            return U;
        case C:
            return G;
        case U:
            return A;
        case G:
            return C;
        }
        return CUSTOM;
    }

    /**
     * @return Symbol of the nucleotide.
     */
    String getSymbol() {
        return symbol;
    }

    /**
     * Returns DNA or RNA
     * @return NucleicAcidType
     */
    public NucleicAcidType getNucleicAcidType() {
        return nucleicType;
    }

    /**
     * valueOf is case-sensitive, so "dt" yields CUSTOM. A null argument throws
     * NullPointerException rather than yielding CUSTOM.
     */
    public static NucleotideType fromString(String string) {
        try {
            return valueOf(string);
        } catch (IllegalArgumentException x) {
            return CUSTOM;
        }
    }

    /**
     * @return The default color this neculeotide. This is very approximative obviously.
     */
    public Vector3 getDefaultColor() {
        // Each lone ';' is an empty statement, so the RNA label falls through to its DNA twin: A
        // and DA share red, U and DT share green, C and DC share blue, and G and DG share yellow.
        switch (this) {
        case A:
            ;
        case DA:
            return new Vector3(0.8, 0.1, 0.1);
        case DT:
            ;
        case U:
            return new Vector3(0.1, 0.8, 0.1);
        case C:
            ;
        case DC:
            return new Vector3(0.1, 0.1, 0.8);
        case G:
            ;
        case DG:
            return new Vector3(0.8, 0.8, 0.1);

        }
        // Only CUSTOM reaches this line.
        return new Vector3(0.5);
    }

    /**
     * @return the most common symbol for this nucleotide.
     */
    public String getCommonSymbol() {
        switch(this) {
        case A:
        case DA:
                return "A";
        case DT:
                return "T";
        case C:
        case DC:
                return "C";
        case G:
        case DG:
                return "G";
        case U:
                return "U";
        }
        return "?";
    }

    /**
     * @return most common type of this NucleotideType
     */
    public NucleotideType getCommonType() {
        // DNA types map to their RNA counterparts, except DT, which has none and maps to itself.
        // CUSTOM returns itself.
        switch(this) {
        case A:
        case DA:
            return A;
        case DT:
            return DT;
        case C:
        case DC:
            return C;
        case G:
        case DG:
            return G;
        case U:
            return U;
        }
        return this;
    }
}
