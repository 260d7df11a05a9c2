package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.math.Vector3;

import java.util.List;

public final class TorsionTreeMoleculeBuilder {

    private final List<Atom> atoms;
    private final List<Atom> originalAtoms;
    private MutableMatrix4[] matrices;
    private final TorsionTree torsionTree;
    private double angle;

    public TorsionTreeMoleculeBuilder(List<Atom> atoms, List<Atom> originalAtoms, TorsionTree torsionTree) {
        this.atoms = atoms;
        this.originalAtoms = originalAtoms;
        this.torsionTree = torsionTree;
    }

    /**
     * Rotate the subtree starting at the given node by the given angle about its flexible bond,
     * based on the original coordinates.
     *
     * @param n
     * @param angle
     */
    public void buildForNewNode(TorsionNode n, double angle) {
        this.angle = angle;
        // The slot stays null until newNode is reached, so nodes visited earlier keep their
        // current coordinates. It is cleared afterwards so the assertion holds on the next call.
        matrices = new MutableMatrix4[1];
        buildIteratively(torsionTree.getRoot(), n);
        matrices = null;
    }

    /**
     * Copy coordinates of the atoms in the given torsion tree node from this
     * repositioned molecule onto the given molecule.
     *
     * @param n The torsion node to copy coordinates for
     * @param m The molecule to copy coordinates to
     * @param recurse If true, copy the entire tree from given node.
     * If false, copy only current node
     */
    public void copyCoordinatesToMolecule(TorsionNode n, Molecule m, boolean recurse) {
        // Only atoms with the same index are copied; m must index its atoms like this builder's
        // atom list.
        for (int i : n.getAtomList()) {
            m.getAtoms().get(i).setPosition(atoms.get(i).getPosition());
        }
        if (recurse) {
            for (TorsionNode t : n.getChildren()) {
                copyCoordinatesToMolecule(t, m, recurse);
            }
        }
    }

    /**
     * Traverses the tree from {@code node}; once {@code newNode} is reached, its rotation
     * matrix is created and applied to it and all nodes below it.
     *
     * @param node
     * @param newNode
     *
     */
    private void buildIteratively(TorsionNode node, TorsionNode newNode) {
        if (newNode == node) {
            // The axis runs through the node's bonded atom and its parent's bonded atom. newNode
            // must therefore not be the root, whose indices are -1.
            Vector3 pos1 = originalAtoms.get(node.getBondedAtom()).getPosition();
            Vector3 pos2 = originalAtoms.get(node.getParentBondedAtom()).getPosition();
            assert matrices[0] == null;
            matrices[0] = MutableMatrix4.rotationAboutLine(angle, pos1, pos2);
        }
        if (matrices[0] != null) {
            for (int i = 0; i < node.getAtomList().length; i++) {
                int atomIndex = node.getAtomList()[i];
                // New positions are computed from originalAtoms, so repeated calls on the same
                // node replace the earlier angle instead of adding to it.
                atoms.get(atomIndex).setPosition(MutableMatrix4.multiply(matrices[0],originalAtoms.get(atomIndex).getPosition()));
            }
        }
        for (TorsionNode tn : node.getChildren()) {
            buildIteratively(tn, newNode);
        }
    }
}
