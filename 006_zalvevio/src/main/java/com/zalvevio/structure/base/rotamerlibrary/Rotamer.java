/*
 * Holds one side-chain conformation of a residue type as its own atoms and bonds, plus up to four
 * chi dihedral angles, and works out from the bond graph which atoms each chi rotation reaches.
 * Both constructors and deserialization rebuild the atom-to-position map. The first constructor
 * and deserialization also check the chi range and the N, CA, C, O, CB order of the first five
 * atoms, then colour the atoms by walking bonds outward from CB. An atom's colour is the chi depth
 * at which the walk reached it. rotationAxes stores the atom positions whose consecutive pairs
 * form each chi axis.
 */
package com.zalvevio.structure.base.rotamerlibrary;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.ResidueType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Internal class for representing a rotamer, used for mutating residues.
 *
 */
final class Rotamer implements Serializable {
    private static final long serialVersionUID = 3L;
    private final ResidueType rt;
    private final List<Atom> atoms;
    private final List<Bond> bonds;

    /**
     * Dihedral angles in degrees; validate rejects any whose absolute value exceeds 180.
     */
    private final double chi1;
    private final double chi2;
    private final double chi3;
    private final double chi4;

    /**
     * Positions fixed by validate: N=0, CA=1, C=2, O=3, CB=4, so side-chain atoms proper start at
     * position 5.
     */
    private static final int C_ALPHA_INDEX = 1;
    private static final int C_BETA_INDEX = 4;
    private static final int FIRST_ROTAMERIC_INDEX = 5;

    // transient fields. These will be recreated on deserialization.
    private transient Map<Atom, Integer> atomIndex;
    /**
     * Parallel to atoms: 0 for the backbone, CB and the atoms first reached from CB, k for atoms
     * first reached k bonds further out, and the chi count for atoms the walk never reached.
     */
    private transient int[] colors;
    /**
     * Atom positions in walk order, starting with CA; entries i-1 and i are the two ends of the
     * axis for chi i.
     */
    private transient List<Integer> rotationAxes;


    /**
     * Builds new Atom objects from the molecule's atoms in the same order, so later edits to this
     * rotamer's atoms leave the molecule's atoms alone.
     */
    Rotamer(final ResidueType rt, final Molecule molecule, final double chi1,
            final double chi2, final double chi3, final double chi4) {
        this.rt = rt;

        final List<Atom> initialAtoms = molecule.getAtoms();
        this.atoms = new ArrayList<Atom>(initialAtoms.size());
        atomIndex = new HashMap<Atom, Integer>();
        // Lets each copied bond point at the new atoms rather than at the molecule's originals.
        final Map<Atom, Atom> oldToNew = new HashMap<Atom, Atom>();
        int n = initialAtoms.size();
        for (int i = 0; i < n; i++) {
            Atom newAtom = new Atom(initialAtoms.get(i));
            atoms.add(newAtom);
            atomIndex.put(newAtom, i);
            oldToNew.put(initialAtoms.get(i), newAtom);
        }

        final List<Bond> initialBonds = molecule.getBonds();
        this.bonds = new ArrayList<Bond>(initialBonds.size());
        for (final Bond bond : initialBonds) {
            bonds.add(new Bond(bond, oldToNew.get(bond.getAtom1()), oldToNew.get(bond.getAtom2())));
        }

        this.chi1 = chi1;
        this.chi2 = chi2;
        this.chi3 = chi3;
        this.chi4 = chi4;
        // Validation must precede colouring, because calculateColors assumes positions 0 to 4 hold
        // the backbone and CB.
        validate();
        calculateColors();
    }

    /**
     * Copies colors and rotationAxes instead of recomputing them, so this constructor neither
     * validates nor walks the bonds again.
     */
    Rotamer(final Rotamer rotamer) {
        this.rt = rotamer.rt;

        this.atoms = new ArrayList<Atom>(rotamer.atoms.size());
        atomIndex = new HashMap<Atom, Integer>();
        final Map<Atom, Atom> oldToNew = new HashMap<Atom, Atom>();
        int n = rotamer.atoms.size();
        for (int i = 0; i < n; i++) {
            Atom newAtom = new Atom(rotamer.atoms.get(i));
            atoms.add(newAtom);
            atomIndex.put(newAtom, i);
            oldToNew.put(rotamer.atoms.get(i), newAtom);
        }

        this.bonds = new ArrayList<Bond>(rotamer.bonds.size());
        for (final Bond bond : rotamer.bonds) {
            bonds.add(new Bond(bond, oldToNew.get(bond.getAtom1()), oldToNew.get(bond.getAtom2())));
        }

        this.chi1 = rotamer.getChi1();
        this.chi2 = rotamer.getChi2();
        this.chi3 = rotamer.getChi3();
        this.chi4 = rotamer.getChi4();

        colors = rotamer.colors.clone();
        rotationAxes = new ArrayList<Integer>(rotamer.rotationAxes);

    }

    double getChi1() {
        return chi1;
    }

    double getChi2() {
        return chi2;
    }

    double getChi3() {
        return chi3;
    }

    double getChi4() {
        return chi4;
    }

    List<Atom> getAtoms() {
        return atoms;
    }

    List<Bond> getBonds() {
        return bonds;
    }

    ResidueType getResidueType() {
        return rt;
    }

    @Override
    public String toString() {
        return String.format("%s\t%f\t%f\t%f\t%f", rt.getChar3Symbol(), chi1, chi2, chi3, chi4);
    }

    /**
     * The transient map, colours and axes are not serialized, so they are rebuilt here from the
     * restored atoms and bonds.
     */
    private void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException {
        stream.defaultReadObject();
        int i = 0;
        atomIndex = new HashMap<Atom, Integer>();
        for (final Atom atom : atoms) {
            atomIndex.put(atom, i);
            i++;
        }
        validate();
        calculateColors();
    }

    private void validate() {
        //check if the dihedral values are up to a scale of 180/-180
        if (Math.abs(chi1) > 180 || Math.abs(chi2) > 180 || Math.abs(chi3) > 180 || Math.abs(chi4) > 180) {
            throw new IllegalArgumentException("Dihedral angles should fall in the range -180,180");
        }
        //check atom order
        if (!atoms.get(0).getAtomName().trim().equals("N")) {
            throw new IllegalArgumentException("Rotamer " + this + " should have backbone nitrogen in position 1");
        }
        if (!atoms.get(1).getAtomName().trim().equals("CA")) {
            throw new IllegalArgumentException("Rotamer " + this + " should have C-alpha in position 2");
        }
        if (!atoms.get(2).getAtomName().trim().equals("C")) {
            throw new IllegalArgumentException("Rotamer " + this + " should have backbone carbon in position 3");
        }
        if (!atoms.get(3).getAtomName().trim().equals("O")) {
            throw new IllegalArgumentException("Rotamer " + this + " should have backbone oxygen in position 4");
        }
        if (!atoms.get(4).getAtomName().trim().equals("CB")) {
            throw new IllegalArgumentException("Rotamer " + this + " should have C-beta in position 5");
        }
    }

    /**
     * Example for a residue type with two chi angles: the axes start as [1], and the walk from CB
     * adds 4 if CB has more than one heavy neighbour, giving [1, 4] for chi1 (CA to CB). CG is
     * then coloured 1 and also added if it has more than one heavy neighbour. Atoms further out
     * keep -1 and finally get colour 2.
     */
    private void calculateColors() {
        colors = new int[atoms.size()];
        Arrays.fill(colors, -1);
        for (int i = 0; i < 5; i++) {
            colors[i] = 0; //all atoms in the backbone and beta carbon must belong to color 0
        }

        final int numberOfChiAngles = RotamerUtils.getNumberOfChiAngles(rt);


        rotationAxes = new ArrayList<Integer>();
        rotationAxes.add(C_ALPHA_INDEX);
        // CB's colour is already 0, so CA and the other backbone atoms are not queued; only CB's
        // uncoloured neighbours are explored.
        getLocalColors(atoms.get(C_BETA_INDEX), 0, numberOfChiAngles);
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] == -1) {
                colors[i] = numberOfChiAngles;
            }
        }
    }

    /**
     * Recursive depth-first walk. angleCount is the depth from CB, and the recursion stops before
     * reaching numberOfChiAngles, so the walk is at most that many levels deep.
     */
    private void getLocalColors(final Atom atom, final int angleCount, final int numberOfChiAngles) {

        final List<Atom> nbs = getNeighbours(atom);
        final List<Atom> nextToBeVisited = new ArrayList<Atom>();
        int heavyCount = 0;
        for (final Atom nb : nbs) {
            // The queue is filled before this atom's own colour is set; in a bond graph without
            // rings, any neighbour still at -1 lies further from CB.
            if (colors[atomIndex.get(nb)] == -1) {
                nextToBeVisited.add(nb);
            }
            if (nb.isHeavy()) {
                heavyCount++;
            }
        }
        // An atom with two or more heavy neighbours can be the inner end of a dihedral axis; a
        // hydrogen or a terminal heavy atom is never added.
        if (heavyCount > 1) {
            rotationAxes.add(atomIndex.get(atom));
        }
        colors[atomIndex.get(atom)] = angleCount;
        int nextCount = angleCount + 1;
        for (final Atom next : nextToBeVisited) {
            if (nextCount < numberOfChiAngles) {
                getLocalColors(next, nextCount, numberOfChiAngles);
            }
        }
    }

    private List<Atom> getNeighbours(final Atom atom) {
        final List<Atom> atoms = new ArrayList<Atom>();
        for (final Bond bond : bonds) {
            if (atom == bond.getAtom1()) {
                atoms.add(bond.getAtom2());
            }
            if (atom == bond.getAtom2()) {
                atoms.add(bond.getAtom1());
            }
        }
        return atoms;
    }

    static int getCAlphaIndex() {
        return C_ALPHA_INDEX;
    }

    static int getCBetaIndex() {
        return C_BETA_INDEX;
    }

    static int firstRotamericAtomIndex() {
        return FIRST_ROTAMERIC_INDEX;
    }

    int[] getColors() {
        return colors;
    }


    /**
     * chiAngle is 1-based: for chi1 this returns rotationAxes[0], the CA position, and
     * getRotationAxisEnd returns rotationAxes[1].
     */
    int getRotationAxisStart(final int chiAngle) {
        return rotationAxes.get(chiAngle - 1);
    }

    int getRotationAxisEnd(final int chiAngle) {
        return rotationAxes.get(chiAngle);
    }

}
