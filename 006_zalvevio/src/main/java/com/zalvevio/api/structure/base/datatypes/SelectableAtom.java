/*
 * Pairs an atom with the molecule it belongs to and, optionally, an owning object, so a selection
 * can carry the atom's context. The constructor checks that atom and molecule are present, and
 * identity for equality and hashing comes from the atom alone. Position and display text are read
 * through the wrapped atom and molecule.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.math.Vector3;

/**
 * Wrapper class to associate a Molecule object with the Atom object.
 */
public final class SelectableAtom implements Focusable {

    private final Atom atom;
    private final Molecule molecule;
    private ClcObject owner;

    /**
     * A null atom or molecule is rejected with IllegalArgumentException, while owner may be null,
     * which marks the selection as not a guest selection.
     */
    public SelectableAtom(final Atom atom, final Molecule molecule, final ClcObject owner) {
        if (atom == null) {
            throw new IllegalArgumentException("Atom can not be null.");
        }
        if (molecule == null) {
            throw new IllegalArgumentException("Molecule can not be null.");
        }
        this.atom = atom;
        this.molecule = molecule;
        this.owner = owner;
    }

    public SelectableAtom(final Atom atom, final Molecule molecule) {
        this(atom, molecule, null);
    }


    @Override
    public boolean equals(final Object o) {
        // Only the atoms are compared: two wrappers of the same atom with different molecules or
        // owners are equal, which matches hashCode using only the atom.
        if (!(o instanceof SelectableAtom)) {
            return false;
        } else {
            assert this.atom != null && ((SelectableAtom)o).atom !=null;
            return ((SelectableAtom)o).atom.equals(this.atom);
        }
    }

    @Override
    public int hashCode() {
        return atom.hashCode();
    }

    /**
     * True only when an owner was given; the two-argument constructor always yields false.
     */
    public boolean isGuestSelection() {
        return owner != null;
    }

    @Override
    public String getDisplayString() {
        return molecule.getDisplayString(atom);
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public Atom getAtom() {
        return atom;
    }

    public Vector3 getPosition() {
        return atom.getPosition();
    }

    public ClcObject getOwner() {
        return owner;
    }
}
