package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.ResidueValue;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Represents a residue in a Molecule. A Residue contains Atoms.
 */
public final class Residue implements Replaceable {

    private static final long serialVersionUID = 1L;
    private List<Atom> atoms = new ArrayList<>();
    private ResidueType type;
    private String customType;
    private int sequenceIdentifier;
    private String insertionCode = "";
    private Atom backboneC;
    private Atom backboneN;
    private Atom backboneCA;
    private Atom backboneO;

    // Not serialized.
    private transient Chain parentChain;

    /**
     * Create a residue.
     *
     * @param resName The residue name. It determines the residue type; if it does not match a known
     *                type, a CUSTOM residue is created and the name is kept as its custom type.
     * @param sequenceIdentifier An integer, usually the residue number given in the structure PDB file,
     *                           but not necessarily.
     * @param insertionCode A string or the empty string. The insertion code string is sometimes needed to
     *                      refer to the same residue unambiguously. For example: "415B" is the text usually
     *                      shown as the residue name in the UI and "415" is the residue number and "B" is the
     *                      insertion code.
     * @param parentChain The parent chain or null if none.
     */
    public Residue(final String resName, final int sequenceIdentifier, final String insertionCode, final Chain parentChain) {
        // The parent chain is transient, so it is not written by writeReplace and must be set
        // again with setParentChain after restoring.
        this.parentChain = parentChain;
        // customType stays null for every known type, which is what residueName and
        // getThreeLetterString test to choose between the custom name and the type's own strings.
        type = ResidueType.fromString(resName);

        if (type == ResidueType.CUSTOM) {
            customType = resName;
        }
        this.sequenceIdentifier = sequenceIdentifier;
        // Pass "" rather than null when there is no insertion code, because equalTo calls equals
        // on it and getDisplayName appends it directly.
        this.insertionCode = insertionCode;
    }

    /** No-argument constructor used when restoring state. */
    public Residue() {
        // NOP
    }

    /**
     * Copy constructor. The parent chain is not copied.
     *
     * @param r The residue to copy.
     * @param oldToNew Mapping from the atoms of r to the atoms of the new residue.
     */
    public Residue(final Residue r, final Map<Atom, Atom> oldToNew) {
        // Atoms:
        for (final Atom a : r.atoms) {
            // All atoms are checked before any is added, so a missing mapping throws without
            // leaving a partly filled copy.
            if (!oldToNew.containsKey(a)) {
                throw new IllegalArgumentException("The residue did not contain the required atoms.");
            }
        }
        for (final Atom a : r.atoms) {
            atoms.add(oldToNew.get(a));
        }
        // Backbone atoms are looked up without the check above, so they are only remapped
        // correctly when the map also contains them.
        backboneC = oldToNew.get(r.backboneC);
        backboneN = oldToNew.get(r.backboneN);
        backboneCA = oldToNew.get(r.backboneCA);
        backboneO = oldToNew.get(r.backboneO);

        type = r.type;
        customType = r.customType;
        sequenceIdentifier = r.sequenceIdentifier;
        insertionCode = r.insertionCode;
    }

    /**
     * Return the residue type. If isCustomType is true, getCustomType gives the custom type String.
     */
    public ResidueType getResidueType() {
        return type;
    }

    /**
     * Set the residue type. The custom type String is left unchanged.
     *
     * @param rt The new ResidueType.
     */
    public void setResidueType(final ResidueType rt) {
        // customType is not cleared, so residueName keeps returning the old custom name after
        // switching away from CUSTOM.
        type = rt;
    }

    public Chain getParentChain() {
        return parentChain;
    }

    /**
     * Removes the given atoms from this residue. Backbone references are cleared for removed
     * backbone atoms when at least one of the given atoms is heavy.
     */
    public void removeAtoms(final List<Atom> atoms) {

        // The parameter shadows the field, so the contains calls below test the given list, and
        // only the last line touches this residue's atoms.
        boolean includeHeavyAtoms = false;

        for (final Atom a : atoms) {
            if (a.isHeavy()) {
                includeHeavyAtoms = true;
            }
        }

        // If every given atom is non-heavy, the backbone references are kept even when one of them
        // is in the list.
        if (includeHeavyAtoms) {
            if (atoms.contains(backboneC)) {
                backboneC = null;
            }

            if (atoms.contains(backboneN)) {
                backboneN = null;
            }

            if (atoms.contains(backboneO)) {
                backboneO = null;
            }

            if (atoms.contains(backboneCA)) {
                backboneCA = null;
            }
        }
        this.atoms.removeAll(atoms);
    }

    /**
     * Checks for equality with another object. Unlike the default identity comparison,
     * this is true for any other non-null object of the same class whose type, custom type,
     * atoms, sequence identifier and insertion code are equal.
     *
     * @param o The other object to compare with.
     */
    public boolean equalTo(final Object o) {

        if (o == this) {
            return true;
        }
        // The exact class is compared rather than using instanceof, although the class is final
        // anyway.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        final Residue other = (Residue) o;
        return (type == other.type
                && (customType == null ? other.customType == null : customType.equals(other.customType))
                && (atoms == null ? other.atoms == null : atoms.equals(other.atoms))
				&& sequenceIdentifier == other.sequenceIdentifier
				&& insertionCode.equals(other.insertionCode));
    }

    /** A number, usually what is given as the residue sequence number (resSeq) in PDB files.
     */
    public int getSequenceIdentifier() {
        return sequenceIdentifier;
    }

    /**
     * Get the name of the residue. For custom residues this is the name given at construction,
     * otherwise the string form of the residue type.
     * @return The residue name.
     */
    public String residueName() {
        if (customType != null) {
            return customType;
        }
        return type.toString();
    }

    public List<Atom> getAtoms() {
        // This is the live list, so changes made by callers change the residue.
        return atoms;
    }

    /**
     * Adds an atom to this residue.
     */
    public void addAtom(final Atom a) {
        atoms.add(a);
    }

    /**
     * The C atom from the backbone of the peptide.
     *
     * @return The C atom on the backbone for peptides, null otherwise.
     */
    public Atom getBackboneC() {
        return backboneC;
    }

    /**
     * The N atom from the backbone of the peptide.
     *
     * @return The N atom on the backbone for peptides, null otherwise.
     */
    public Atom getBackboneN() {
        return backboneN;
    }

    /**
     * The CA atom from the backbone of the peptide.
     *
     * @return The CA atom on the backbone for peptides, null otherwise.
     */
    public Atom getBackboneCA() {
        return backboneCA;
    }

    /**
     * An alpha carbon or other backbone atom in the backbone of the residue.
     *
     * @return The CA atom if present, otherwise the C, N or O backbone atom, or null if there is none.
     */
    public Atom getBackboneAtom() {
        // Preference order is CA, C, N, O, so a residue without CA is still represented by some
        // backbone atom.
        if (backboneCA != null) {
            return backboneCA;
        }
        if (backboneC != null) {
            return backboneC;
        }
        if (backboneN != null) {
            return backboneN;
        }
        if (backboneO != null) {
            return backboneO;
        }
        return null;
    }

    /**
     * The O atom from the backbone of the peptide.
     *
     * @return The O atom on the backbone for peptides, null otherwise.
     */
    public Atom getBackboneO() {
        return backboneO;
    }

    /*
     * Setters for the backbone atoms
     */

    /**
     * For setting this specific field when creating a residue.
     */
    public void setBackboneC(final Atom a) {
        backboneC = a;
    }

    /**
     * For setting this specific field when creating a residue.
     */
    public void setBackboneN(final Atom a) {
        backboneN = a;
    }

    /**
     * For setting this specific field when creating a residue.
     */
    public void setBackboneO(final Atom a) {
        backboneO = a;
    }

    /**
     * For setting this specific field when creating a residue.
     */
    public void setBackboneCA(final Atom a) {
        backboneCA = a;
    }

    @Override
    public String toString() {
        return "Residue: " + residueName() + " " + getSequenceIdentifier() + "(atoms: " + atoms.size() + ")";
    }

    /**
     * The custom type String.
     * @return The custom type String, null if the type was not custom.
     */
    public String getCustomType() {
        return customType;
    }

    /**
     * Whether this residue has the CUSTOM type.
     * @return true if the residue type is CUSTOM, meaning you can use getCustomType.
     */
    public boolean isCustomType() {
        return (type == ResidueType.CUSTOM);
    }

    /**
     * Use this method to get the three letter code in String form.
     *
     * @return The custom type String for custom residues, otherwise the three-letter code of the type.
     */
    public String getThreeLetterString() {
        // Both tests are needed because setResidueType can change the type while leaving an old
        // custom name in place.
        if (customType != null && isCustomType()) {
            return customType;
        }
        return type.getChar3Symbol();
    }


    /**
     * Get a one-letter symbol for this residue, X for CUSTOM.
     *
     * @return The one letter symbol.
     */
    public String oneLetterSymbol() {
        if (type == ResidueType.CUSTOM) {
            return "X";
        }
        return type.getChar1Symbol();
    }

    /**
     * Whether residue name and sequence number are equal to the parameters.
     * The name is compared with the upper-cased three-letter string of this residue.
     *
     * @param resName The residue name to match, in upper case.
     * @param resSeq The residue number to match.
     * @return true The name is equal and the number matches the sequence identifier.
     */
    public boolean matches(final String resName, final int resSeq) {
        // A fixed locale keeps the upper-casing independent of the default locale, for example
        // when the default locale maps 'i' to a dotted capital.
        final String thisName = getThreeLetterString().toUpperCase(Locale.ENGLISH);
        return resName.equals(thisName) && resSeq == sequenceIdentifier;
    }

    /**
     * Sets the number of this residue.
     * @param residueCounter The number to set for this residue.
     */
    public void setSequenceIdentifier(final int residueCounter) {
        sequenceIdentifier = residueCounter;
    }

    /**
     * An insertion code in PDB files may be added to denote an alternative of
     * a residue number (to distinguish between the two residues).
     * @return A String representing the code, or the empty string if the residue
     * has no code. The string is at most one letter in the PDB specification.
     */
    public String getInsertionCode() {
        return insertionCode;
    }

    public String getDisplayName() {
        // Sequence identifier 415 with insertion code "B" gives the name followed by " 415B"; with
        // an empty code it ends in " 415".
        return residueName() + " " + sequenceIdentifier + insertionCode;
    }

    public void setParentChain(final Chain chain) {
        parentChain = chain;
    }

    /**
     * @param center Sphere center.
     * @param radius Sphere radius.
     * @return True if the backbone C atom exists and lies inside the sphere.
     */
    public boolean inside(final Vector3 center, final double radius) {
        if (backboneC != null) {
            // Squared distance is compared with the squared radius to avoid a square root; radius
            // 2 compares with 4. The test is strict, so an atom exactly on the sphere counts as
            // outside.
            return Vector3.sqrLength(center, backboneC.getPosition()) < radius * radius;
        } else {
            return false;
        }
    }

    public List<Atom> getBackboneAtoms() {
        // The order is C, N, CA, O, and absent atoms are skipped, so the list has 0 to 4 entries.
        final List<Atom> atoms = new ArrayList<>(4);
        if (backboneC != null) {
            atoms.add(backboneC);
        }
        if (backboneN != null) {
            atoms.add(backboneN);
        }
        if (backboneCA != null) {
            atoms.add(backboneCA);
        }
        if (backboneO != null) {
            atoms.add(backboneO);
        }

        return atoms;
    }

    public List<Atom> getHeavySideChainAtoms() {
        // This works on a copy so the residue's own atom list is not changed.
        final List<Atom> sideChainAtoms = new ArrayList<>(atoms);
        sideChainAtoms.removeIf(Atom::isH);
        sideChainAtoms.removeAll(getBackboneAtoms());
        return sideChainAtoms;
    }

    @Override
    public void restoreState(final Object obj) throws ObjectStreamException {
        final ResidueValue p = (ResidueValue)obj;
        atoms = (ArrayList<Atom>)p.atoms;
        // The type is stored by enum constant name, so renaming a ResidueType constant makes older
        // stored residues fail to restore.
        type = ResidueType.valueOf(p.type);
        customType = p.customType;
        sequenceIdentifier = p.sequenceIdentifier;
        insertionCode = p.insertionCode;
        backboneC = (Atom)p.backboneC;
        backboneN = (Atom)p.backboneN;
        backboneCA = (Atom)p.backboneCA;
        backboneO = (Atom)p.backboneO;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final ResidueValue p = new ResidueValue();
        p.atoms = atoms;
        // This stores the enum name that restoreState reads back with valueOf.
        p.type = type.name();
        p.customType = customType;
        p.sequenceIdentifier = sequenceIdentifier;
        p.insertionCode = insertionCode;
        p.backboneC = backboneC;
        p.backboneN = backboneN;
        p.backboneCA = backboneCA;
        p.backboneO = backboneO;
        return p;
    }
}
