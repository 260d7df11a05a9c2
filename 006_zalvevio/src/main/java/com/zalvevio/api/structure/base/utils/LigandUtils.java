/*
 * Reads and reshapes a ligand's bond graph and atom coordinates. Torsion lookup builds on the
 * per-atom bond search, pairing the bonds found at each end of a central bond into four atom
 * indices. Randomization applies two random axis-angle rotations and a random shift. It then sets
 * random torsion angles through a Pose and copies the pose's atom positions back, so the ligand's
 * atoms are changed in place. The topological center scores each non-hydrogen atom with a
 * generation-by-generation walk over cached bonds and keeps the lowest score.
 */
package com.zalvevio.api.structure.base.utils;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Pose;
import com.zalvevio.api.structure.base.math.MutableVector3;
import com.zalvevio.api.structure.base.math.Vector3;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Utilities for Ligands
 */
public final class LigandUtils {
    private LigandUtils() {
    }

    /**
     * Scans every bond of the ligand and keeps the index of each bond that has the given atom as
     * an end, skipping excludeThisBond; pass -1 to skip none. The hydrogen test applies to the
     * given atom, not to its bonded partner, so with excludeHydrogens set a hydrogen atom yields
     * an empty list.
     */
    public static List<Integer> getBondIndicesForAtom(Ligand ligand, Atom atom, int excludeThisBond, boolean excludeHydrogens) {
        final List<Integer> indices = new ArrayList<Integer>();
        for (int j = 0; j < ligand.getBonds().size(); j++) {
            final Atom bondedWith = ligand.getBonds().get(j).bondedWith(atom);
            if (bondedWith != null && !(excludeHydrogens && atom.getElement().isH())) {
                if (j != excludeThisBond) {
                    indices.add(j);
                }
            }
        }
        return indices;
    }


    /**
     * Get torsion-data from ligands of the form
     * ...        atomIndex1
     * ...           \
     * ... For bond   atomIndex2--atomIndex3   atomIndex1-atomIndex2-atomIndex3-atomIndex4 is the torsion
     * ...           /
     * ...        atomIndex4
     * One torsion is returned for each pair of bonds neighbouring the bond at bondIndex on either side.
     */
    public static List<TorsionAtomIndices> getTorsionAtomIndices(final Ligand ligand, final int bondIndex, boolean excludeHydrogens) {
        List<TorsionAtomIndices> info = new ArrayList<TorsionAtomIndices>();
        // Both lists leave out the central bond, so if its two ends have 2 and 3 other bonds, the
        // loops below emit 2 × 3 = 6 torsions.
        List<Integer> indices1 = getBondIndicesForAtom(ligand, ligand.getBonds().get(bondIndex).getAtom1(), bondIndex, excludeHydrogens);
        List<Integer> indices2 = getBondIndicesForAtom(ligand, ligand.getBonds().get(bondIndex).getAtom2(), bondIndex, excludeHydrogens);
        // A terminal end has no neighbouring bond to define a torsion, so an empty list is
        // returned as soon as either side has none.
        if (indices1.size() == 0) {
            return info;
        }
        if (indices2.size() == 0) {
            return info;
        }
        for (int i = 0; i < indices1.size(); i++) {
            for (int j = 0; j < indices2.size(); j++) {
                int atomIndex1, atomIndex2;
                atomIndex1 = atomIndex2 = -1;
                int atomIndex3, atomIndex4;
                atomIndex3 = atomIndex4 = -1;
                final int bondIndex1 = indices1.get(i);
                final int bondIndex2 = bondIndex;
                final int bondIndex3 = indices2.get(j);
                // The branches differ only in which pairs of bonds getSharedAtom intersects to
                // find the two inner atoms, and in which bond supplies each outer atom as the
                // partner of an inner atom. Every branch overwrites all four -1 defaults.
                if (ligand.getBonds().get(bondIndex1).bondedWith(ligand.getBonds().get(bondIndex2))) {
                    if (ligand.getBonds().get(bondIndex1).bondedWith(ligand.getBonds().get(bondIndex3))) {
                        atomIndex2 = ligand.getBonds().get(bondIndex1).getSharedAtom(ligand.getBonds().get(bondIndex3)).getIndex();
                        atomIndex3 = ligand.getBonds().get(bondIndex1).getSharedAtom(ligand.getBonds().get(bondIndex2)).getIndex();
                        atomIndex1 = ligand.getBonds().get(bondIndex3).bondedWith(ligand.getAtoms().get(atomIndex2)).getIndex();
                        atomIndex4 = ligand.getBonds().get(bondIndex2).bondedWith(ligand.getAtoms().get(atomIndex3)).getIndex();
                    } else {
                        atomIndex2 = ligand.getBonds().get(bondIndex1).getSharedAtom(ligand.getBonds().get(bondIndex2)).getIndex();
                        atomIndex3 = ligand.getBonds().get(bondIndex2).getSharedAtom(ligand.getBonds().get(bondIndex3)).getIndex();
                        atomIndex1 = ligand.getBonds().get(bondIndex1).bondedWith(ligand.getAtoms().get(atomIndex2)).getIndex();
                        atomIndex4 = ligand.getBonds().get(bondIndex3).bondedWith(ligand.getAtoms().get(atomIndex3)).getIndex();
                    }
                } else {
                    atomIndex2 = ligand.getBonds().get(bondIndex1).getSharedAtom(ligand.getBonds().get(bondIndex3)).getIndex();
                    atomIndex3 = ligand.getBonds().get(bondIndex2).getSharedAtom(ligand.getBonds().get(bondIndex3)).getIndex();
                    atomIndex1 = ligand.getBonds().get(bondIndex1).bondedWith(ligand.getAtoms().get(atomIndex2)).getIndex();
                    atomIndex4 = ligand.getBonds().get(bondIndex2).bondedWith(ligand.getAtoms().get(atomIndex3)).getIndex();
                }
                TorsionAtomIndices tai = new TorsionAtomIndices(atomIndex1, atomIndex2, atomIndex3, atomIndex4);
                info.add(tai);
            }
        }
        return info;
    }

    public static void randomizeLigand(RandomUtils randomGenerator, Ligand ligand) {
        // First rotate molecule to random orientation
        double x = randomGenerator.getUniformDistributed(-1.0, 1.0);
        double y = randomGenerator.getUniformDistributed(-1.0, 1.0);
        double z = randomGenerator.getUniformDistributed(-1.0, 1.0);
        double phi = randomGenerator.getUniformDistributed(-Math.PI, Math.PI);

        // Normalizing keeps only the direction of the three draws; for example, draws 0, 0, 0.5
        // give the unit z axis.
        MutableVector3 rotationAxis = new MutableVector3(x, y, z);
        rotationAxis.normalize();

        /*
         * An orientation is selected by rotating around a random axis.
         * The axis is spanned by three of the four random numbers and normalized,
         * while the last random number gives the rotation angle.
         */

        // The first rotation is about the position of the ligand, without translation.
        AtomUtils.rotateAboutCenterThenTranslateMolecule(ligand, new Vector3(0, 0, 0), rotationAxis.toVector3(), phi);

        // Then another random rotation followed by a random translation of up to 15 along each axis
        x = randomGenerator.getUniformDistributed(-1.0, 1.0);
        y = randomGenerator.getUniformDistributed(-1.0, 1.0);
        z = randomGenerator.getUniformDistributed(-1.0, 1.0);
        phi = randomGenerator.getUniformDistributed(-Math.PI, Math.PI);
        rotationAxis = new MutableVector3(x, y, z);
        rotationAxis.normalize();

        // Each translation component is drawn independently, so the shift lies in a cube of edge
        // 30 centred on zero rather than in a sphere.
        final Vector3 t = new Vector3(randomGenerator.getUniformDistributed(-15, 15),
                randomGenerator.getUniformDistributed(-15, 15),
                randomGenerator.getUniformDistributed(-15, 15));
        AtomUtils.rotateAboutCenterThenTranslateMolecule(ligand, t, rotationAxis.toVector3(), phi);

        // The last action is to randomize the free torsion angles
        randomizeTorsions(randomGenerator, ligand);
    }


    public static void randomizeTorsions(RandomUtils randomGenerator, Ligand ligand) {
        Vector3 randomRotation = new Vector3(1, 0, 0);
        double rotationAngle = 0;
        List<Double> angles = new ArrayList<>();
        // One angle from -π to π is drawn for each torsion the ligand's torsion tree reports.
        int torsionCount = ligand.getTorsionTree().getTorsionCount();
        for (int i = 0; i < torsionCount; i++) {
            angles.add(randomGenerator.getUniformDistributed(-Math.PI, Math.PI));
        }
        Pose p = new Pose(ligand);
        Pose.Representation r = p.getRepresentation();
        double[] internal = r.getInternal();
        // The first seven entries are fixed as translation (0, 0, 0), axis (1, 0, 0) and angle 0,
        // and torsion i goes to entry 7 + i; with 3 torsions, entries 7 to 9 are filled.
        internal[0] = 0;
        internal[1] = 0;
        internal[2] = 0;
        internal[3] = randomRotation.getX();
        internal[4] = randomRotation.getY();
        internal[5] = randomRotation.getZ();
        internal[6] = rotationAngle;
        for (int i = 0; i < angles.size(); i++) {
            internal[7 + i] = angles.get(i);
        }
        // The edited representation is handed back to the pose before any atom position is read
        // from it.
        p.setRepresentation(r);
        // Positions are copied by list index, so pose atom i must correspond to ligand atom i.
        for (int i = 0; i < ligand.getAtoms().size(); i++) {
            ligand.getAtoms().get(i).setPosition(p.getAtoms().get(i).getPosition());
        }
    }

    /**
     * Calculate the topological center of the ligand,
     * this is the non-hydrogen atom that needs the fewest
     * bond traversal steps to reach all connected atoms.
     *
     * @return the index of the atom, or -1 if none is found
     */
    public static int getTopologicalCenterIndex(Ligand ligand) {
        // Because the minimum starts at the atom count, a score must be strictly below it to be
        // taken. A ligand made of one heavy atom scores 1, which is not below 1, so -1 is
        // returned. The strict comparison also means ties keep the lowest atom index.
        int minCount = ligand.getAtoms().size();
        int minAtomIndex = -1;
        for (int i = 0; i < ligand.getAtoms().size(); i++) {
            if (!ligand.getAtoms().get(i).getElement().isH()) {
                int count = traverseBonds(ligand, i);
                if (count < minCount) {
                    minCount = count;
                    minAtomIndex = i;
                }
            }
        }
        return minAtomIndex;
    }

    /**
     * Walks the bond graph outward from fromAtomIndex one generation at a time and returns how
     * many generations were processed. For a chain A-B-C, starting at A gives 3 ({A}, {B}, {C})
     * while starting at B gives 2 ({B}, {A, C}), so B is the center.
     */
    private static int traverseBonds(Ligand ligand, int fromAtomIndex) {
        boolean[] visited = new boolean[ligand.getAtoms().size()];
        for (int i = 0; i < visited.length; i++) {
            visited[i] = false;
        }
        Stack<Integer> pending = new Stack<Integer>();
        pending.add(fromAtomIndex);
        int steps = 0;
        while (!pending.isEmpty()) {
            // The pending stack is copied and then cleared, so atoms found while draining this
            // generation form the next one instead of being processed now.
            Stack<Integer> currentGeneration = (Stack<Integer>) pending.clone();
            pending.clear();
            while (!currentGeneration.isEmpty()) {
                int current = currentGeneration.pop();
                // Atoms are marked when popped rather than when pushed, so an atom reached from
                // two atoms of the same generation is pushed twice and processed again.
                visited[current] = true;
                Atom currentAtom = ligand.getAtoms().get(current);
                List<Bond> bonds = ligand.getBondsCached(currentAtom);
                for (Bond b : bonds) {
                    int other = b.bondedWith(currentAtom).getIndex();
                    if (visited[other]) {
                        continue;
                    }
                    pending.add(other);
                }
            }
            // The generation that finds no new atoms is counted too, so an isolated atom scores 1.
            steps++;
        }
        return steps;
    }
}
