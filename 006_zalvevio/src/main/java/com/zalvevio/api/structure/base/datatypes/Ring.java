package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.RingValue;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.AtomUtils;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/**
 * A ring of atoms in a molecule.
 */
public class Ring implements Replaceable {

    private static final long serialVersionUID = 1L;
    private List<Atom> atoms = new ArrayList<>();
    private boolean aromatic;
    private transient Vector3 center;
    private transient Vector3 planeNormal;


    /** Construct a ring from the given List of Atoms.
     * @param atoms The atoms in the ring. The atoms should be
     *              connected in the given order
     */
    public Ring(final List<Atom> atoms) {
        // The given list itself is kept, not a copy, so later changes to it change the ring.
        this.atoms = atoms;
    }

    /** No-argument constructor used when restoring state. */
    public Ring() {
        // NOP
    }

    /**
     * Get the atoms of the ring.
     *
     * @return The atoms in the ring, in the order given at construction.
     */
    public List<Atom> getAtoms() {
        return atoms;
    }

    /** Whether the ring is aromatic.
     * @return true if the ring has been marked aromatic.
     */
    public boolean isAromatic() {
        return aromatic;
    }

    /** Set aromaticity of this ring.
     * @param value The new flag for whether the ring is aromatic.
     */
    public void setAromatic(final boolean value) {
        aromatic = value;
    }

    /**
     * Get the center point of the atoms of the ring.
     * @return The geometric center of the atoms as a Vector3.
     */
    public Vector3 getCenter() {
        if (center == null) {
            // The center is cached and transient. After restoring or calling invalidate it is
            // recomputed from the current atom positions on the next call.
            center = AtomUtils.getCenter(atoms, false);
        }

        return center;
    }

    /**
     * Get the normal vector for the plane of the ring.
     * @return A vector representing the direction normal to the plane in which the atoms
     * of the ring roughly reside.
     */
    public Vector3 getPlaneNormal() {
        if (planeNormal == null) {
            // This reads the cached center field directly, not getCenter.
            planeNormal = AtomUtils.getPlaneNormal(center, atoms);
        }

        return planeNormal;
    }

    /**
     * After manipulating atom positions for some of the atoms in the ring the
     * position-derived properties become invalid. Call this method to force the ring
     * to recompute these properties the next time they are needed.
     */
    public void invalidate() {
        // Both cached values must be cleared together so the normal is never kept for an outdated
        // center.
        planeNormal = null;
        center = null;
    }

    public boolean is3Ring() {
        // The ring size is the number of atoms in the list, so at most one of these size tests is
        // true.
        return atoms.size() == 3;
    }

    public boolean is4Ring() {
        return atoms.size() == 4;
    }

    public boolean is5Ring() {
        return atoms.size() == 5;
    }

    public boolean is6Ring() {
        return atoms.size() == 6;
    }

    @Override
    public String toString() {

        final StringJoiner sj = new StringJoiner(", ");
        atoms.forEach(a -> sj.add(a.getAtomName() + "[#" + a.getIndex() + "]"));

        return "Ring: " + sj + " isAromatic:" + aromatic;
    }

    @Override
    public void restoreState(final Object obj) throws ObjectStreamException {
        final RingValue p = (RingValue)obj;
        // Only atoms and the aromatic flag are stored; the center and normal are recomputed
        // lazily.
        atoms = (ArrayList<Atom>)p.atoms;
        aromatic = p.aromatic;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final RingValue p = new RingValue();
        p.atoms = atoms;
        p.aromatic = aromatic;
        return p;
    }

}
