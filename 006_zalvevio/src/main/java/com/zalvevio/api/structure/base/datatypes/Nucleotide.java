/*
 * Holds one nucleotide residue: its atom list, six named backbone atom references, a type resolved
 * from the residue name, a sequence number and insertion code, and links to a base partner and a
 * parent chain. removeAtoms clears any backbone reference found among the removed atoms. The copy
 * constructor remaps both the list and the backbone references through one atom map. Base-pair
 * connectors come from fixed atom names for standard types, or else from a cached geometric guess.
 * Serialization swaps the object for a NucleotideValue in writeReplace and reads the same fields
 * back in restoreState.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.NucleotideValue;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A nucleotide class
 */
public class Nucleotide implements Replaceable {

  private static final long serialVersionUID = 1L;

  /**
   * fromString falls back to CUSTOM for any name that is not an exact enum constant name. So "DA"
   * gives DA, while an unlisted name such as "PSU" gives CUSTOM and keeps "PSU" in customType;
   * customType stays null for standard types.
   */
  public Nucleotide(String resName, int sequenceIdentifier, NucleicChain parent, String insertionCode) {
    this.type = NucleotideType.fromString(resName);
    if (this.type == NucleotideType.CUSTOM) {
      this.customType = resName;
    }
    parentNucleicChain = parent;
    this.insertionCode = insertionCode;
    this.sequenceIdentifier = sequenceIdentifier;
  }

  private List<Atom> atoms = new ArrayList<Atom>();
  private Nucleotide basePartner;

  private NucleotideType type;
  private String customType;
  private int sequenceIdentifier;
  /**
   * Only the no-argument constructor keeps this empty default; the other constructors overwrite it
   * with whatever they are given.
   */
  private String insertionCode = "";

  private Atom backboneC1P, backboneC3P, backboneC4P, backboneC5P, backboneO3P, backboneP;

  /**
   * Cache for getBasePairConnector on non-standard types. Being transient, it is recomputed after
   * deserialization.
   */
  private transient Atom guessedConnector;

  /**
   * Not written by writeReplace, so it must be set again through setParentNucleicChain after a
   * restore.
   */
  private transient NucleicChain parentNucleicChain;

  public String getInsertionCode() {
    return insertionCode;
  }

  public NucleicChain getParentNucleicChain() {
    return parentNucleicChain;
  }

  void setParentNucleicChain(NucleicChain nc) {
    this.parentNucleicChain = nc;
  }

  public NucleotideType getNucleotideType() {
    return type;
  }

  public NucleotideType getCommonNucleotideType() {
    return type.getCommonType();
  }

  /**
   * Compares type, customType, the atom lists (element by element, in order) and sequence number.
   * Insertion code, backbone references, partner and parent chain are not compared.
   */
  public boolean equalTo(Object o) {
     if (o == this) return true;
     if (o == null || o.getClass() != this.getClass() ) return false;
     final Nucleotide other = (Nucleotide) o;
     return this.type == other.type &&
        (this.customType == null ? other.customType == null : this.customType.equals(other.customType)) &&
        (this.atoms == null ? other.atoms == null : this.atoms.equals(other.atoms)) &&
        this.sequenceIdentifier == other.sequenceIdentifier;
  }

  public int getSequenceIdentifier() {
    return sequenceIdentifier;
  }

  public String displayName() {
    if (this.type == NucleotideType.CUSTOM) {
      return this.customType;
    }
    else {
      return this.type.toString();
    }
  }

  /**
   * Returns the live list, so changes made by the caller change this nucleotide.
   */
  public List<Atom> getAtoms() {
    return atoms;
  }

  public void addAtom(Atom a) {
    atoms.add(a);
  }

  public String toString() {
    return "Nucleotide: " + displayName() + " " + getSequenceIdentifier() + "(atoms: " + atoms.size() + ")";
  }

  /**
   * Atoms whose getSourceType() is null are skipped. The trimmed atom name must equal pdbAtomName
   * exactly, case included, and the first match in list order wins.
   */
  public Atom find(String pdbAtomName) {
    for (Atom a : atoms) {
      if (a.getSourceType() != null && a.getAtomName().trim().equals(pdbAtomName)) {
        return a;
      }
    }
    return null;
  }

  public Nucleotide() {

  }

  /**
   * Constructs a copy of the nucleotide
   *
   * @param n A nucleotide to copy
   * @param oldToNew A map that determines how to map atoms in <b>n</b> to atoms in this new nucleotide
   */
  public Nucleotide(Nucleotide n, Map<Atom, Atom> oldToNew) {
    // Every source atom is checked before anything is added, so a missing mapping throws without
    // leaving a half-filled copy.
    for (Atom a : n.atoms) {
      if (!oldToNew.containsKey(a)) {
        throw new IllegalArgumentException("The nucleotide did not contain the required atoms.");
      }
    }

    // Construct atoms
    for (Atom a : n.atoms) {
      this.atoms.add(oldToNew.get(a));
    }
    backboneC1P = oldToNew.get(n.backboneC1P);
    backboneC3P = oldToNew.get(n.backboneC3P);
    backboneC4P = oldToNew.get(n.backboneC4P);
    backboneC5P = oldToNew.get(n.backboneC5P);
    backboneO3P = oldToNew.get(n.backboneO3P);
    backboneP = oldToNew.get(n.backboneP);
    // The partner belongs to the old structure and is not carried over. The parent chain is not
    // set here either and stays null until setParentNucleicChain.
    this.basePartner = null;

    this.type = n.type;
    this.customType = n.customType;
    this.sequenceIdentifier = n.sequenceIdentifier;
    this.insertionCode = n.insertionCode;

  }

  public String getCustomType() {
    return customType;
  }

  public boolean isCustomType() {
    return type == NucleotideType.CUSTOM;
  }

  /**
   * For CUSTOM residues this returns the raw residue name; otherwise it returns the type's symbol,
   * e.g. "DA" for DA or "A" for A.
   */
  public String getSymbol() {
    if (customType != null) {
      return customType;
    }
    else {
      return type.getSymbol();
    }
  }

  /** Returns the common symbol to represent this nucleotide
   *
   * @return The common symbol representing this nucleotide (e.g. A, C, T or G)
   */
  public String getCommonSymbol() {
    if (customType != null) {
      return customType;
    }
    else {
      return type.getCommonSymbol();
    }
  }

  public boolean matches(String resName, int resSeq) {
    // Only the symbol is upper-cased; resName is compared as given. A DA residue numbered 5
    // matches ("DA", 5) but not ("da", 5). The ENGLISH locale keeps the case mapping independent
    // of the default locale.
    String thisName = getSymbol().toUpperCase(Locale.ENGLISH);
    return resName.equals(thisName) && resSeq == sequenceIdentifier;  // If chain indices are needed, add chain check as well
  }

  public void setSequenceIdentifier(int residueCounter) {
    sequenceIdentifier = residueCounter;
  }

  public Atom getBackboneO3P() {
    return backboneO3P;
  }

  public void setBackboneO3P(Atom backboneO3P) {
    this.backboneO3P = backboneO3P;
  }

  public Atom getBackboneC3P() {
    return backboneC3P;
  }

  public void setBackboneC3P(Atom backboneC3P) {
    this.backboneC3P = backboneC3P;
  }

  public void setBackboneC1P(Atom backboneC1P) {
    this.backboneC1P = backboneC1P;
  }

  public Atom getBackboneC4P() {
    return backboneC4P;
  }

  public void setBackboneC4P(Atom backboneC4P) {
    this.backboneC4P = backboneC4P;
  }

  public Atom getBackboneC5P() {
    return backboneC5P;
  }

  public void setBackboneC5P(Atom backboneC5P) {
    this.backboneC5P = backboneC5P;
  }

  public Atom getBackboneCP() {
    return backboneP;
  }

  public void setBackboneP(Atom backboneP) {
    this.backboneP = backboneP;
  }

  public Atom getBackboneC1P() {
    return backboneC1P;
  }

  /**
   * Make a reasonable guess at which atom might connect this base to the next as a pair.
   *
   * @return An atom which seems likely to be a connector, or null if a connector could not be found.
   */
  public Atom guessConnector() {
    // C3' is the reference point; without it no guess is made.
    Atom a = getBackboneC3P();
    if (a == null) {
      return null;
    }

    // Starting at 0.0 means an atom at zero distance is never chosen, and a residue with no
    // qualifying atom yields null.
    double mostDistant = 0.0;
    Atom bestAtom = null;
    for (Atom atom : this.getAtoms()) {
      double dist = Vector3.sqrLength(atom.getPosition(), a.getPosition());
      // Among atoms whose element reports isN(), the one with the largest Vector3.sqrLength to C3'
      // wins; ties keep the earlier atom.
      if (atom.getElement().isN() && dist > mostDistant) {
        mostDistant = dist;
        bestAtom = atom;
      }
    }
    return bestAtom;
  }

  /**
   * Find the atom that pairs with a pairing nucleotide.
   *
   * For the standard nucleotides this is N1 or N3; for other nucleotides
   * a guessed connector is used.
   *
   * @return The atom used when complementing bases to each other.
   */
  public Atom getBasePairConnector() {
    // DNA and RNA types share names here: A, G and DA, DG use N1, and C, U and DC, DT use N3. Each
    // returns null if find has no atom of that name.
    switch (type) {
      case A:
        return find("N1");
      case C:
        return find("N3");
      case DA:
        return find("N1");
      case DC:
        return find("N3");
      case DG:
        return find("N1");
      case DT:
        return find("N3");
      case G:
        return find("N1");
      case U:
        return find("N3");
      default:
        // A null guess is not cached, so the search repeats on every call until a connector is
        // found.
        if (guessedConnector == null) {
          guessedConnector = guessConnector();
        }

        if (guessedConnector != null) {
          return guessedConnector;
        }
    }
    return null;
  }



  public void setBasePartner(Nucleotide partner) {
    basePartner = partner;
  }

  public Nucleotide getBasePartner() {
    return basePartner;
  }

  /**
   * Appends the insertion code directly after the number, e.g. "DA 12A" with code "A", or "DA 12"
   * with an empty code.
   */
  public String getDisplayName() {
    return displayName() + " " + sequenceIdentifier + insertionCode;
  }

  private void add(List<Atom> atoms, Atom a) {
    if (a != null) {
      atoms.add(a);
    }
  }

  /**
   * Builds a new list on each call, in the order C1', C3', C4', C5', O3', P, and leaves out unset
   * references.
   */
  public List<Atom> getBackboneAtoms() {
    List<Atom> atoms = new ArrayList<Atom>();
    add(atoms, backboneC1P);
    add(atoms, backboneC3P);
    add(atoms, backboneC4P);
    add(atoms, backboneC5P);
    add(atoms, backboneO3P);
    add(atoms, backboneP);
    return atoms;
  }

  public void removeAtoms(List<Atom> atoms) {
    // Backbone references are cleared only when at least one removed atom is heavy. A list of only
    // non-heavy atoms leaves every backbone reference in place, even one that is in the list.
    boolean includeHeavyAtoms = false;
    for (Atom a : atoms) {
      if (a.isHeavy()) {
        includeHeavyAtoms = true;
      }
    }
    if (includeHeavyAtoms) {
      if (atoms.contains(backboneC1P)) {
        backboneC1P = null;
      }
      if (atoms.contains(backboneC3P)) {
        backboneC3P = null;
      }
      if (atoms.contains(backboneC4P)) {
        backboneC4P = null;
      }
      if (atoms.contains(backboneC5P)) {
        backboneC5P = null;
      }
      if (atoms.contains(backboneO3P)) {
        backboneO3P = null;
      }
      if (atoms.contains(backboneP)) {
        backboneP = null;
      }
    }
    // The parameter shadows the field, hence this.atoms; removeAll drops every atom in the list,
    // heavy or not.
    this.atoms.removeAll(atoms);
  }


  public void restoreState(Object obj) throws ObjectStreamException {
    com.zalvevio.api.structure.base.datatypes.value.NucleotideValue p =
            (NucleotideValue) obj;
    this.atoms = (List) p.atoms;
    // The type was stored as its enum name, so valueOf restores it directly. An unknown name
    // throws IllegalArgumentException here instead of falling back to CUSTOM.
    this.type = NucleotideType.valueOf(p.type);
    this.customType = p.customType;
    this.sequenceIdentifier = p.sequenceIdentifier;
    this.insertionCode = p.insertionCode;
    this.backboneC1P = (Atom) p.backboneC1P;
    this.backboneC3P = (Atom) p.backboneC3P;
    this.backboneC4P = (Atom) p.backboneC4P;
    this.backboneC5P = (Atom) p.backboneC5P;
    this.backboneO3P = (Atom) p.backboneO3P;
    this.backboneP = (Atom) p.backboneP;
  }

  /**
   * The base partner, parent chain and cached connector are not written, so a restored nucleotide
   * starts without them.
   */
  public Object writeReplace() throws ObjectStreamException {
    com.zalvevio.api.structure.base.datatypes.value.NucleotideValue p =
            new NucleotideValue();
    // The value takes this nucleotide's list reference itself, not a new list.
    p.atoms = atoms;
    p.type = type.name();
    p.customType = customType;
    p.sequenceIdentifier = sequenceIdentifier;
    p.insertionCode = insertionCode;
    p.backboneC1P = backboneC1P;
    p.backboneC3P = backboneC3P;
    p.backboneC4P = backboneC4P;
    p.backboneC5P = backboneC5P;
    p.backboneO3P = backboneO3P;
    p.backboneP = backboneP;
    return p;
  }
}
