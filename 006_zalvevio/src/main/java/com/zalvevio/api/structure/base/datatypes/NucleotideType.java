package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.math.Vector3;

/**
 * The type of nucleotide
 */
public enum NucleotideType {
  DA("Adenosine", "DA", "A", NucleicAcidType.DNA),
  DC("Cytidine", "DC", "C", NucleicAcidType.DNA),
  DG("Guanosine", "DG", "G", NucleicAcidType.DNA),
  DT("Thymidine", "DT", "T", NucleicAcidType.DNA),

  A("Adenosine", "A", "A", NucleicAcidType.RNA),
  C("Cytidine", "C", "C", NucleicAcidType.RNA),
  G("Guanosine", "G", "G", NucleicAcidType.RNA),
  U("Uridine", "U", "U", NucleicAcidType.RNA),

  CUSTOM("Non-standard", "N/A", "?", NucleicAcidType.UNKNOWN)
  ;

  private String name;
  private String symbol;
  private String oneLetterSymbol;
  private NucleicAcidType nucleicType;

  /**
   * Types of nucleic acid chains that can be represented by this
   * NucleotideType enumeration.
   */
  public enum NucleicAcidType {
    DNA, RNA, UNKNOWN
  }

  private NucleotideType(String name, String symbol, String oneLetterSymbol, NucleicAcidType nucleicType) {
    this.name = name;
    this.nucleicType = nucleicType;
    this.symbol = symbol;
    this.oneLetterSymbol = oneLetterSymbol;
  }

  /** Get the type of nucleotide base paired with this base.
   *
   * @return The nucleotide base which pair this one.
   */
  public NucleotideType getPairedType() {
    // DNA types pair with DNA types and RNA types with RNA types, so A pairs with U, not DT.
    // CUSTOM pairs with CUSTOM.
    switch(this) {
      case DA: return DT;
      case DT: return DA;
      case DG: return DC;
      case DC: return DG;
      case C : return G;
      case G : return C;
      case A : return U;
      case U : return A;
    }
    return CUSTOM;
  }

  String getName() {
    return name;
  }

  /**
   * Gets the symbol of the nucleotide (e.g. DA or A).
   * @return The symbol of the nucleotide.
   */
  String getSymbol() {
    return symbol;
  }

  /**
   * Gets the one letter table symbol for the nucleotide.
   * @return The one letter symbol of the nucleotide.
   */
  String getOneLetterSymbol() {
    return oneLetterSymbol;
  }

  public NucleicAcidType getNucleicAcidType() {
    return nucleicType;
  }

  /**
   * valueOf matches constant names exactly and is case sensitive: "DA" gives DA, while "da" or
   * "DNA" gives CUSTOM. A null argument still throws NullPointerException.
   */
  public static NucleotideType fromString(String s) {
    try {
      NucleotideType rt = valueOf(s);
      return rt;
    } catch (IllegalArgumentException ex) {
      return CUSTOM;
    }
  }

  public Vector3 getDefaultColor() {
    // A base and its deoxy form share a color, and T and U share one too. Everything else falls to
    // the grey default.
    switch (this) {
      case DA:
      case A: return new Vector3(0.8,0.1,0.1);
      case DT:
      case U: return new Vector3(0.1,0.8,0.1);
      case DG:
      case G: return new Vector3(0.8,0.8,0.1);
      case DC:
      case C: return new Vector3(0.1,0.1,0.8);
      default: return new Vector3(0.5);
    }
  }

  /**
   * Returns the common one letter symbol for this nucleotide type.
   * 
   * @return The common symbol, or "?" for non-standard nucleotides.
   */
  public String getCommonSymbol() {
    // DNA and RNA forms fold to the same letter, for example DA and A both give "A".
    switch(this) {
      case DA:
      case A: return "A";
      case DT: return "T";
      case DG:
      case G: return "G";
      case DC:
      case C: return "C";
      case U: return "U";
    }
    return "?";
  }

  /**
   * DA, DG and DC map to their RNA constants. DT, the RNA types and CUSTOM map to themselves.
   */
  public NucleotideType getCommonType() {
    switch(this) {
      case DA: return NucleotideType.A;
      case DT: return NucleotideType.DT;
      case DG: return NucleotideType.G;
      case DC: return NucleotideType.C;
      case C: return NucleotideType.C;
      case G: return NucleotideType.G;
      case A: return NucleotideType.A;
      case U: return NucleotideType.U;
      default: return this;
    }
  }

}
