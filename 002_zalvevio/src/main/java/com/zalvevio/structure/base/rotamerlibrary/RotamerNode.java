/*
 * Node of an atom interaction graph used to score side-chain placements. The constructor fixes the
 * atom's forcefield type from its molecule, neighbors are linked one direction at a time through
 * addNeighbor, and getEnergy2 sums the pair potential between this atom and each neighbor at their
 * current positions.
 */
package com.zalvevio.structure.base.rotamerlibrary;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.structure.base.forcefields.ForcefieldTyper;
import com.zalvevio.structure.base.forcefields.PairPotential;

import java.util.ArrayList;
import java.util.List;

/**
 * Data structure for optimization of side-chain rotamers
 */
final class RotamerNode {

    /**
     * Duplicates are not checked, so a neighbor added twice contributes twice to getEnergy2;
     * adding B to A does not add A to B.
     */
    private List<RotamerNode> neighbors = new ArrayList<RotamerNode>();
    private ForcefieldTyper.AtomType forcefieldType;
    private Atom atom;

    RotamerNode(final Molecule molecule, Atom atom) {
        this.forcefieldType = ForcefieldTyper.getType(molecule, atom);
        this.atom = atom;
    }

    ForcefieldTyper.AtomType getForcefieldType() {
        return forcefieldType;
    }

    void addNeighbor(RotamerNode other) {
        neighbors.add(other);
    }

    List<RotamerNode> getNeighbors() {
        return neighbors;
    }

    Atom getAtom() {
        return atom;
    }

    /**
     * Passes the squared distance to PairPotential, never the distance itself; with no neighbors
     * the sum is 0.0.
     */
    double getEnergy2() {
        double sum = 0.0;
        for (RotamerNode other : neighbors) {
            double r2 = Vector3.sqrLength(this.atom.getPosition(), other.getAtom().getPosition());
            sum += PairPotential.get(this.forcefieldType, other.getForcefieldType()).getEnergy(r2);
        }
        return sum;
    }

    /**
     * Replaces the type chosen by ForcefieldTyper in the constructor; later getEnergy2 calls use
     * the new type.
     */
    void setForcefieldType(ForcefieldTyper.AtomType forcefieldType) {
        this.forcefieldType = forcefieldType;
    }

    @Override
    public String toString() {
        return this.atom.getElement() + " " + this.forcefieldType + " " + this.atom.getDisplayString();
    }
}
