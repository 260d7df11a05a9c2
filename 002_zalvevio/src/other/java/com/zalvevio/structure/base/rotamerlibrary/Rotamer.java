package com.zalvevio.structure.base.rotamerlibrary;

import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Bond;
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
 * This class represents a given rotamer configuration, i.e. backbone coordinates and dihedral angles.
 */
@ClcObfuscationExclude
final class Rotamer implements Serializable {

    /**
     * For de-serialization
     */
    private static final long serialVersionUID = 3L;

    /**
     * Atom order is fixed: indices 0 to 4 hold N, CA, C, O and CB, checked by validateAngles after
     * deserialization. Side-chain atoms start at FIRST_ROTAMERIC_INDEX.
     */
    private final static int C_ALPHA_INDEX = 1;
    private final static int C_BETA_INDEX = 4;

    private final static int FIRST_ROTAMERIC_INDEX = 5;

    private final ResidueType rt;
    private final double chi1, chi2, chi3, chi4;

    private final List<Atom> atoms;
    private final List<Bond> bonds;

    /**
     * Maps each atom to its position in atoms. It is not serialized, so readObject and the copy
     * constructor rebuild it.
     */
    private transient Map<Atom, Integer> atomIndex;

    /**
     * Rotatable atoms get a number indicating when they move in the dihedral kinematic chain.
     * Note that for residues with less than 4 freely rotatable torsion angles, the remaining standard
     * rotatable atoms get the last number.
     */
    private transient int[] colors;

    /**
     * List of atom indexes where the corresponding atoms are the last moving atom when rotating that atom's torsion angle.
     * Small hack to capture the connectivity structure of dihedral angle definitions. 
     */
    private transient List<Integer> rotationAxes;

    /**
     * Deep copy: every atom is copied and every bond is rebuilt between the copied atoms, so the
     * copy can be moved without touching the source.
     */
    Rotamer(Rotamer r) {
        this.rt = r.rt;

        this.atoms = new ArrayList<>(r.atoms.size());
        this.atomIndex = new HashMap<>();
        final Map<Atom, Atom> original2New = new HashMap<>();

        for (int i = 0, n = r.atoms.size(); i < n; ++i) {
            final Atom newA = new Atom(r.atoms.get(i));
            this.atoms.add(newA);
            this.atomIndex.put(newA, i);

            original2New.put(r.atoms.get(i), newA);

        }

        this.bonds = new ArrayList<>(r.bonds.size());
        for (Bond b : r.bonds) {
            this.bonds.add(new Bond(b, original2New.get(b.getAtom1()), original2New.get(b.getAtom2())));
        }

        chi1 = r.getChi1();
        chi2 = r.getChi2();
        chi3 = r.getChi3();
        chi4 = r.getChi4();

        // The source always has these set, because instances come only from deserialization, which
        // runs initColors, or from this constructor.
        colors = r.colors.clone();
        rotationAxes = new ArrayList<>(r.rotationAxes);

    }

    /**
     *
     * @return the angle in degrees for this rotamer's first torsion angle
     */
    double getChi1() {
        return chi1;
    }

    /**
     *
     * @return the angle in degrees for this rotamer's second torsion angle
     */
    double getChi2() {
        return chi2;
    }

    /**
     *
     * @return the angle in degrees for this rotamer's third torsion angle
     */
    double getChi3() {
        return chi3;
    }

    /**
     *
     * @return the angle in degrees for this rotamer's fourth torsion angle
     */
    double getChi4() {
        return chi4;
    }

    /**
     * Get a reference to the List of atoms in this residue. Care must be taken to never add or remove atoms from the list.
     *
     * If it becomes necessary to modify the atom set, the least invasive approach is probably to extend the list with the additional
     * coordinates to keep the order unmodified.
     *
     * @return a reference to the list of atoms.
     */
    List<Atom> getAtoms() {
        return this.atoms;
    }

    /**
     * Get a reference to the List of bonds in this residue.
     *
     * @return a reference to the list of bonds.
     */
    List<Bond> getBonds() {
        return this.bonds;
    }

    ResidueType getResidueType() {
        return this.rt;
    }

    @Override
    public String toString() {
        return String.format("%s\t%f\t%f\t%f\t%f", rt.getChar3Symbol(), chi1, chi2, chi3, chi4);
    }

    /**
     * The index must exist before initColors, which looks atoms up in it. validateAngles must pass
     * first so that positions 1 and 4 are CA and CB.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        int index = 0;
        atomIndex = new HashMap<>();
        for (Atom a : this.atoms) {
            atomIndex.put(a, index);
            index++;
        }

        validateAngles();
        initColors();
    }

    /**
     * Verify that the internal state of the rotamer is sane
     */
    private void validateAngles() {
        // Limits are inclusive, so exactly -180 or 180 is accepted.
        if (Math.abs(chi1) > 180 || Math.abs(chi2) > 180 || Math.abs(chi3) > 180 || Math.abs(chi4) > 180) {
            throw new IllegalArgumentException("Dihedral angles should fall in the range -180,180");
        }

        if (!atoms.get(0).getAtomName().trim().equals("N")) {
            throw new IllegalArgumentException("Rotamer " + this + " should have backbone nitrogen in position 1");
        }

        if (!atoms.get(C_ALPHA_INDEX).getAtomName().trim().equals("CA")) {
            throw new IllegalArgumentException("Rotamer " + this + " should have C-alpha in position 2");
        }

        if (!atoms.get(2).getAtomName().trim().equals("C")) {
            throw new IllegalArgumentException("Rotamer " + this + " should have backbone carbon in position 3");
        }

        if (!atoms.get(3).getAtomName().trim().equals("O")) {
            throw new IllegalArgumentException("Rotamer " + this + " should have backbone oxygen in position 4");
        }

        if (!atoms.get(C_BETA_INDEX).getAtomName().trim().equals("CB")) {
            throw new IllegalArgumentException("Rotamer " + this + " should have C-beta in position 5");
        }
    }

    /**
     * Atoms 0 to 4, CB included, get color 0 up front so the traversal from CB never walks back
     * into the backbone. rotationAxes starts with CA for the CA-CB bond, and further axes are
     * appended in traversal order.
     */
    private void initColors() {
        this.colors = new int[atoms.size()];
        Arrays.fill(colors, -1);

        for (int i = 0; i < FIRST_ROTAMERIC_INDEX; ++i) {
            colors[i] = 0;
        }
        final int nColors = RotamerUtils.getSideChainAngleCount(rt);
        rotationAxes = new ArrayList<>();

        // CA-CB
        rotationAxes.add(C_ALPHA_INDEX);
        // With nColors 2 on a chain CB-CG-CD, CB keeps 0 and CG gets 1. CD is not visited and
        // later gets 2.
        assignColors(atoms.get(C_BETA_INDEX), 0, nColors);

        for (int i = 0; i < this.colors.length; ++i) {
            if (colors[i] == -1) {
                colors[i] = nColors; // atoms not reached by the traversal get the last color
            }
        }

    }

    /**
     * Set the color of a given input atom, and recurse into its uncolored neighbors
     * @param aI the atom to color
     * @param color the color-ordinal to give the atom; its neighbors get the next one
     * @param nColors the total number of colors
     */
    private void assignColors(final Atom aI, final int color, final int nColors) {
        List<Atom> neighbors = getNeighbors(aI);
        List<Atom> toVisit = new ArrayList<>();
        int nSubstituents = 0;
        for (Atom a : neighbors) {
            // Only uncolored neighbors are visited, but every heavy neighbor is counted, the
            // already colored parent included.
            if (colors[atomIndex.get(a)] == -1) {
                toVisit.add(a);
            }
            if (a.isHeavy()) {
                ++nSubstituents;
            }
        }

        // In a chain CA-CB-CG, CB has two heavy neighbors and becomes an axis. A terminal atom
        // with one heavy neighbor never does.
        if (nSubstituents > 1) {
            // Any number of substituents above 1 makes this axis rotatable
            rotationAxes.add(atomIndex.get(aI));
        }

        this.colors[atomIndex.get(aI)] = color;
        int childColor = color+1;
         
        for (Atom a : toVisit) {
            // Atoms nColors or more bonds beyond CB stay at -1 here and receive nColors in
            // initColors.
            if (childColor < nColors) {  // stop once all colors are used
                assignColors(a, childColor, nColors);
            }
        }
    }

    /**
     * Retrieve all atoms bonded to the given input atom
     * 
     * @param aI input atom
     * @return a list of neighboring atoms
     */
    private List<Atom> getNeighbors(Atom aI) {
        List<Atom> neighbors = new ArrayList<>();

        for (Bond b : this.bonds) {
            if (aI == b.getAtom1()) {
                neighbors.add(b.getAtom2());
            }

            if (aI == b.getAtom2()) {
                neighbors.add(b.getAtom1());
            }
        }
        return neighbors;
    }

    static int getCAlphaIndex() {
        return C_ALPHA_INDEX;
    }

    static int getCBetaIndex() {
        return C_BETA_INDEX;
    }

    /**
     *
     * @return the atom index at which the standard rotamer atoms start
     */
    static int getFirstRotamericIndex() {
        return FIRST_ROTAMERIC_INDEX;
    }

    /**
     * Get the rotamer's color array. Note that this is intended for internal use in this package only.
     *
     * @return a colors, where colors[x] gives the color used for the atom at the x'ed index
     */
    int[] getColors() {
        // Returns the internal array, so writes change this rotamer's colors.
        return this.colors;
    }

    /**
     * Get the index of the atom corresponding to the nth rotatable bond. Sequential indexes do NOT always correspond to sequential axes!
     *
     * @param id 1-based position.
     * @return the atom index of the axis
     */
    int getRotationAxis(int id) {
        // id 1 gives CA, the first axis added by initColors.
        return rotationAxes.get(id - 1);
    }

    /**
     * 0-based counterpart of getRotationAxis.
     */
    int getRotationAxisRaw(int id) {
        return rotationAxes.get(id);
    }
}
