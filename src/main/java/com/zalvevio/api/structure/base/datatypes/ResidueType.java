package com.zalvevio.api.structure.base.datatypes;

/**
 * The twenty standard amino acid residues, and CUSTOM for any other residue. Each has its one- and
 * three-letter codes and its Kyte-Doolittle hydropathy index.
 */
public enum ResidueType
{
    ALA("A", "ALA", 1.8),
    ARG("R", "ARG", -4.5),
    ASN("N", "ASN", -3.5),
    ASP("D", "ASP", -3.5),
    CYS("C", "CYS", 2.5),
    GLN("Q", "GLN", -3.5),
    GLU("E", "GLU", -3.5),
    GLY("G", "GLY", -0.4),
    HIS("H", "HIS", -3.2),
    ILE("I", "ILE", 4.5),
    LEU("L", "LEU", 3.8),
    LYS("K", "LYS", -3.9),
    MET("M", "MET", 1.9),
    PHE("F", "PHE", 2.8),
    PRO("P", "PRO", -1.6),
    SER("S", "SER", -0.8),
    THR("T", "THR", -0.7),
    TRP("W", "TRP", -0.9),
    TYR("Y", "TYR", -1.3),
    VAL("V", "VAL", 4.2),
    CUSTOM("X", "UNK", 0.0);

    private final String char1Symbol;
    private final String char3Symbol;
    private final double hydrophobicityIndex;

    private ResidueType(String char1Symbol, String char3Symbol, double hydrophobicityIndex)
    {
        this.char1Symbol = char1Symbol;
        this.char3Symbol = char3Symbol;
        this.hydrophobicityIndex = hydrophobicityIndex;
    }

    public String getChar1Symbol()
    {
        return char1Symbol;
    }

    public String getChar3Symbol()
    {
        return char3Symbol;
    }

    /**
     * The Kyte-Doolittle hydropathy index, from -4.5 (ARG, most hydrophilic) to 4.5 (ILE, most
     * hydrophobic); 0 for CUSTOM.
     */
    public double getHydrophobicityIndex()
    {
        return hydrophobicityIndex;
    }

    /**
     * The type with the given upper-case three-letter code, or CUSTOM for any other name.
     */
    public static ResidueType fromString(String name)
    {
        for (ResidueType type : values())
        {
            if (type != CUSTOM && type.char3Symbol.equals(name))
            {
                return type;
            }
        }
        return CUSTOM;
    }
}
