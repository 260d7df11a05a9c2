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
 * Describes a specific Nucleotide/residue. 
 *
 */
public class Nucleotide implements Replaceable {
    
    private static final long serialVersionUID = 1L;
    private List<Atom> atoms = new ArrayList<Atom>();
    private NucleotideType type;
    private String customType;
    private int sequenceIdentifier;
    private String insertionCode = "";
    // Backbone atoms
    private Atom backboneC1P;
    private Atom backboneC3P;
    private Atom backboneC4P;
    private Atom backboneC5P;
    private Atom backboneO3P;
    private Atom backboneP;
    // End backbone atoms
    private transient NucleicChain parentNucleicChain;
    private transient Atom guessedConnector;
    private Nucleotide basePartner;

    /**
     * A name that is not exactly an enum constant name (case-sensitive) becomes CUSTOM and is kept
     * in customType. For example, "DA" gives DA, but "da" gives CUSTOM with customType "da". A
     * null name throws NullPointerException from valueOf.
     */
    public Nucleotide(String s, int sequenceIdentifier, NucleicChain parent, String insertionCode) {
        type = NucleotideType.fromString(s);
        if (type == NucleotideType.CUSTOM) {
            customType = s;
        }
        this.parentNucleicChain = parent;
        this.insertionCode = insertionCode;
        this.sequenceIdentifier = sequenceIdentifier;
    }
    
    /**
     * Leaves type null, so displayName, getSymbol and getNucleotideType-based calls fail until
     * state is restored.
     */
    public Nucleotide() {
    }
    
    /**
     * Copies the nucleotide, replacing each of its atoms by the atom it is mapped to.
     * 
     * @param other
     * @param mapping must contain every atom of the other nucleotide as a key
     */
    public Nucleotide(Nucleotide other, Map<Atom, Atom> mapping) { 
        // Every atom is checked before any is copied, so a missing key throws before the new atom
        // list is filled.
        for (Atom a : other.atoms) {
            if (!mapping.containsKey(a)) {
                throw new IllegalArgumentException("The nucleotide did not contain the required atoms.");
            }
        }
        for (Atom a : other.atoms) {
            Atom natom = mapping.get(a);
            this.atoms.add(natom);
        }
        // Map.get gives null for a backbone atom that is absent from the mapping, leaving that
        // backbone slot empty.
        this.backboneC1P = mapping.get(other.backboneC1P);
        this.backboneC3P = mapping.get(other.backboneC3P);
        this.backboneC4P = mapping.get(other.backboneC4P);
        this.backboneC5P = mapping.get(other.backboneC5P);
        this.backboneO3P = mapping.get(other.backboneO3P);
        this.backboneP = mapping.get(other.backboneP);
        
        // The partner, parent chain and guessed connector are not carried over; the copy starts
        // unpaired and outside any chain.
        this.basePartner = null;
        
        this.type = other.type;
        this.customType = other.customType;
        this.sequenceIdentifier = other.sequenceIdentifier;
        this.insertionCode = other.insertionCode;
    }
    
    /**
     * @return Returns the nucleotide insertion code
     */
    public String getInsertionCode() {
        return insertionCode;
    }

    /**
     * @return The chain containing this residue
     */
    public NucleicChain getParentNucleicChain() {
        return parentNucleicChain;
    }
    
    /**
     * Needs to be called right after the nucleotide has been added to or removed from a chain
     * @param nucleicChain 
     * @exclude
     */
    void setParentNucleicChain(NucleicChain nucleicChain) {
        this.parentNucleicChain = nucleicChain;
    }
    
    /**
     * @return The most specific NucleotideType of this nucleotide
     */
    public NucleotideType getNucleotideType() {
        return type;
    }
    
    /**
     * @return The most standard/common NucleotideType of this nucleotide
     */
    public NucleotideType getCommonNucleotideType() {
        return type.getCommonType();
    }
    
    /**
     * Compares type, customType, the atom list (order matters) and sequence identifier only.
     * Insertion code, backbone slots, parent and partner are ignored. This does not override
     * equals, so hash-based collections still use identity.
     */
    public boolean equalTo(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        Nucleotide other = (Nucleotide) obj;
        if (this.type != other.type) {
            return false;
        }
        if (this.customType == null) {
            if (other.customType != null) {
                return false;
            }
        } else {
            if (!this.customType.equals(other.customType)) {
                return false;
            }
        }
        if (this.atoms == null) {
            if (other.atoms != null) {
                return false;
            }
        } else {
            if (!this.atoms.equals(other.atoms)) {
                return false;
            }
        }
        if (sequenceIdentifier != other.sequenceIdentifier) {
            return false;
        }
        
        return true;    
    }
    
    /**
     * @return Sequence identifier of the nucleotide. This is unique for the given chain.
     */
    public int getSequenceIdentifier() {
        return sequenceIdentifier;
    }
    
    /**
     * @return Human-readable name of the nucleotide
     */
    public String displayName() {
        if (type == NucleotideType.CUSTOM) {
            return customType;
        }
        
        return type.toString();
    }
    
    /**
     * Returns a list of the atoms in the given nucleotide
     * @return List of atoms
     */
    public List<Atom> getAtoms() {
        // This is the live list, so changes made through it change this nucleotide.
        return atoms;
    }
    
    /**
     * Appends the given atom to the end of the residue's atom list.
     * <br />
     * Note: this method is only meant for initializing residues, and should normally not be called by others.
     * @param a Atom to add, cannot be null
     */
    public void addAtom(Atom a) {
        atoms.add(a);
    }

    @Override
    public String toString() {
        return "Nucleotide: " + displayName() + " " + getSequenceIdentifier() + "(atoms: " + atoms.size() + ")";
    }

    /**
     * Returns null if atom not found
     * @param atomName name of atom, compared with the trimmed atom names
     */
    public Atom find(String atomName) {
        // Atoms without a source type are skipped. The argument is not trimmed, so it must already
        // be trimmed to match. The first match wins.
        for (Atom a : atoms) {
            if (a.getSourceType() != null && a.getAtomName().trim().equals(atomName)) {
                return a;
            }
        }
        return null;
    }
    
    /**
     * Returns the custom residue type, or null if this nucleotide has a standard residue type
     * @return Custom nucleotide type, or null if standard
     */
    public String getCustomType() {
        return customType;
    }
    
    /**
     * @return true if the nucleotide has custom type.
     */
    public boolean isCustomType() {
        return type == NucleotideType.CUSTOM;
    }
    
    /**
     * @return Symbol for this nucleotide. This wil always be defined.
     */
    public String getSymbol() {
        if (customType != null) {
            return customType;
        }
        return type.getSymbol();
    }
    
    /**
     * @return Most common one-letter symbol for this nucleotide.
     */
    public String getCommonSymbol() {
        if (customType != null) {
            return customType;
        }
        return type.getCommonSymbol();
    }
    
    /**
     * Decides if the given upper-case symbol and identifier matches those of this nucleotide
     * @param upperCaseSymbol Upper-case symbol
     * @param id Nucleotide identifier
     * @return True if there is a match, otherwise false
     */
    public boolean matches(String upperCaseSymbol, int id) {
        // The ENGLISH locale keeps upper-casing independent of the default locale. The caller's
        // symbol must already be upper case, so "da" never matches DA.
        String myCode = getSymbol().toUpperCase(Locale.ENGLISH);
        if (!upperCaseSymbol.equals(myCode)) {
            return false;
        }
        if (id != sequenceIdentifier) {
            return false;
        }
        return true;
        
    }

    /**
     * Sets the seq id of the residue.
     * @param seqId
     */
    public void setSequenceIdentifier(int seqId) {
        this.sequenceIdentifier = seqId;
    }
    
    /** Returns the backbone O3' atom.
     * @return Returns the backboneO3P.
     */
    public Atom getBackboneO3P() {
        return backboneO3P;
    }
    
    /** Sets the backbone O3' atom.
     * @param o3p The backboneO3P to set.
     */
    public void setBackboneO3P(Atom o3p) {
        this.backboneO3P = o3p;
    }
    
    /** Returns the backbone C3' atom.
     * @return Returns the backboneC3P.
     */
    public Atom getBackboneC3P() {
        return backboneC3P;
    }
    
    /** Sets the backbone C3P atom.
     * @param c3p The backboneC3P to set.
     */
    public void setBackboneC3P(Atom c3p) {
        this.backboneC3P = c3p;
    }
    
    /** Sets the backbone C1' atom.
     * @param c1p The backboneC1P to set.
     */
    public void setBackboneC1P(Atom c1p) {
        this.backboneC1P = c1p;
    }

    /** Returns the backbone C4' atom.
     * @return Returns the backboneC4P.
     */
    public Atom getBackboneC4P() {
        return backboneC4P;
    }
    
    /** Sets the backbone C4P atom.
     * @param c4p The backboneC4P atom to set.
     */
    public void setBackboneC4P(Atom c4p) {
        this.backboneC4P = c4p;
    }
    
    /** Returns the backbone C5' atom.
     * @return Returns the backboneC5P.
     */
    public Atom getBackboneC5P() {
        return backboneC5P;
    }
    
    /** Sets the backbone C5P atom.
     * @param c5p The backboneC5P atom to set.
     */
    public void setBackboneC5P(Atom c5p) {
        this.backboneC5P = c5p;
    }
    
    /** Returns the backbone phosphorus atom.
     * @return Returns the backboneP.
     */
    public Atom getBackboneCP() {
        return backboneP;
    }
    
    /** Sets the backbone phosphorus atom.
     * @param p The backboneP to set.
     */
    public void setBackboneP(Atom p) {
        this.backboneP = p;
    }
    
    public Atom getBackboneC1P() {
        return backboneC1P;
    }
    
    /*
     * Guesses which atom is a base-pair connector.
     * Starts from the C3P atom, then finds the atom which is most distant with the 
     * constraint that it is a Nitrogen atom
     */
    public Atom guessConnector() {
        // Returns null if there is no C3' atom or no nitrogen atom. Squared distances keep the
        // same ordering without a square root.
        Atom center = getBackboneC3P();
            if (center == null) {
            return null;
        }
        double dist = 0.0;
        Atom a = null;
        for (Atom atom : getAtoms()) {
            double sqrDist = Vector3.sqrLength(atom.getPosition(), center.getPosition());
            if (!atom.getElement().isN()) {
                continue;
            }
            // The strict comparison keeps the first of equally distant nitrogens. Because dist
            // starts at 0, a nitrogen at the C3' position is never chosen.
            if (sqrDist > dist) {
                dist = sqrDist;
                a = atom;
            }
        }
        return a;
    }

    public Atom getBasePairConnector() {
        // Standard types use the named atom only; if it is absent, null is returned without
        // falling back to a guess.
        switch(type) {
        case DC: return find("N3");
        case DT: return find("N3");
        case DG: return find("N1");
        case DA: return find("N1");
        // RNA
        case C :return find("N3");
        case U: return find("N3");
        case G: return find("N1");
        case A: return find("N1");
        default:
        }
        // A null guess is not cached, so the search reruns on every call until it finds an atom.
        // The field is transient and is recomputed after deserialization.
        if (guessedConnector == null) {
            guessedConnector = guessConnector();
            
        }
        if (guessedConnector != null) {
            return guessedConnector;
        }
        return null;
    }

    public void setBasePartner(Nucleotide other) {
        this.basePartner = other;
    }
    
    public Nucleotide getBasePartner() {
        return basePartner;
    }

    public String getDisplayName() {
        return displayName() + " "  + sequenceIdentifier + insertionCode;
    }

    /**
     * Adds the atom to the list if the atom is not null.
     * 
     * @param list
     * @param a 
     */
    private void add(List<Atom> list, Atom a) {
        if (a != null) {
            list.add(a);
        }
    }
    
    public List<Atom> getBackboneAtoms() {
        // The order is C1', C3', C4', C5', O3', P, but empty slots are skipped, so an index does
        // not identify an atom.
        ArrayList<Atom> atoms = new ArrayList<Atom>();
        add(atoms, backboneC1P);
        add(atoms, backboneC3P);
        add(atoms, backboneC4P);
        add(atoms, backboneC5P);
        add(atoms, backboneO3P);
        add(atoms, backboneP);
        return atoms;
    }

    /**
     * Removes atoms in the given list from the nucleotide. All atoms will be removed, also light ones.
     * 
     * @param removed 
     */
    public void removeAtoms(List<Atom> removed) {
        // Backbone slots are checked only when some heavy atom is being removed.
        boolean containsHeavy = false;
        for (Atom a : removed) {
            if (a.isHeavy()) {
                containsHeavy = true;
                break;
            }
        }
        if (!containsHeavy) {
            // No backbone atom can be among light atoms
            atoms.removeAll(removed);
            return;
        }
        // Clearing a slot keeps the backbone getters from returning an atom that is no longer in
        // the atom list.
        if (removed.contains(backboneC1P)) {
            backboneC1P = null;
        }
        if (removed.contains(backboneC3P)) {
            backboneC3P = null;
        }
        if (removed.contains(backboneC4P)) {
            backboneC4P = null;
        }
        if (removed.contains(backboneC5P)) {
            backboneC5P = null;
        }
        if (removed.contains(backboneO3P)) {
            backboneO3P = null;
        }
        if (removed.contains(backboneP)) {
            backboneP = null;
        }
        atoms.removeAll(removed);
        
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        // basePartner is not part of the stored value and keeps whatever it held. The parent chain
        // and guessed connector are transient. A type name that is not a constant throws
        // IllegalArgumentException.
        NucleotideValue v = (NucleotideValue) state;
        this.atoms = (List) v.atoms;
        this.type = NucleotideType.valueOf(v.type);
        this.customType = v.customType;
        this.sequenceIdentifier = v.sequenceIdentifier;
        this.insertionCode = v.insertionCode;
        this.backboneC1P = (Atom) v.backboneC1P;
        this.backboneC3P = (Atom) v.backboneC3P;
        this.backboneC4P = (Atom) v.backboneC4P;
        this.backboneC5P = (Atom) v.backboneC5P;
        this.backboneO3P = (Atom) v.backboneO3P;
        this.backboneP = (Atom) v.backboneP;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Only these fields are written; the base partner and parent chain are not serialized.
        NucleotideValue v = new NucleotideValue();
        v.atoms = atoms;
        v.type = type.name();
        v.customType = customType;
        v.sequenceIdentifier = sequenceIdentifier;
        v.insertionCode = insertionCode;
        v.backboneC1P = backboneC1P;
        v.backboneC3P = backboneC3P;
        v.backboneC4P = backboneC4P;
        v.backboneC5P = backboneC5P;
        v.backboneO3P = backboneO3P;
        v.backboneP = backboneP;
        
        return v; // substitute the value for everything in this class
    }
    
}
