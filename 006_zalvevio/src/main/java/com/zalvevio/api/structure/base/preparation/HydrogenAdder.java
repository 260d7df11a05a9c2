package com.zalvevio.api.structure.base.preparation;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.datatypes.IssueList;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.HydrogenBondUtils;
import com.zalvevio.api.structure.base.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Responsible for adding implicit hydrogen atoms to a molecule.
 */

// TODO Add torsional positions to 2sp3 case where one position is ambiguous

public final class HydrogenAdder {
    public static final String HYDROGEN_ADDER_ISSUE = "Hydrogen adder";
    /**
     * While this is true, an atom that needs more hydrogens than it has free directions is skipped
     * without a warning and gets none.
     */
    private static final boolean DISABLE_WARNINGS = true;
    /**
     * Tetrahedral angle, arccos(-1/3).
     */
    private static final double ANGLE_109D = Math.toRadians(109.4712);
    private static final double ANGLE_120D = Math.toRadians(120.0);
    private static final Vector3[] EMPTY_VECTOR_ARRAY = new Vector3[0];
    private Molecule molecule;
    private IssueList warnings;

    private HydrogenAdder(Molecule molecule, IssueList warnings) {
        this.molecule = molecule;
        this.warnings = warnings;
    }

    /**
     * Adds implicit hydrogen atoms as specified in the implicit hydrogen count.
     *
     * @param molecule the molecule where hydrogens are added
     * @param warnings the list where issues encountered during the addition of hydrogens will be logged
     *
     * @return the list of added hydrogen atoms
     */
    public static List<Atom> prepare(Molecule molecule, IssueList warnings) {
        HydrogenAdder ha = new HydrogenAdder(molecule, warnings);
        return ha.add();
    }

    /**
     * Returns the maximum number of hydrogens for the given heavy atom
     *
     * @param molecule the molecule
     * @param heavyAtom the heavy atom
     * @param allowPlusOneCharge if true the atom may carry one extra hydrogen (positive charge)
     * @return the maximum number of hydrogens for this heavy atom, depending on valency and number of neighbours
     */
    public static int getMaximumHydrogensFor(Molecule molecule, Atom heavyAtom, boolean allowPlusOneCharge) {
        // Non-heavy atoms, hydrogen included, never get hydrogens.
        if (!heavyAtom.isHeavy())
            return 0;

        int heavy = molecule.getHeavyNeighboursCached(heavyAtom).size();

        double bondOrderSum = molecule.getHeavyBondOrderSumCached(heavyAtom);
        int valency = heavyAtom.getElement().getValency(bondOrderSum);

        // Example: an SP2 atom with valency 4 and two heavy neighbours gives min(4 - 2, 3 - 2) =
        // 1. The result is negative when there are more heavy neighbours than the hybridization
        // allows; an SP1 atom with three gives -1.
        int maxFromValency = valency - heavy;
        if (allowPlusOneCharge)
            maxFromValency += 1;
        int maxFromHybridization = 4 - heavy;
        if (heavyAtom.getHybridization() == BasicAtomType.HybridizationType.SP2)
            maxFromHybridization = 3 - heavy;
        else if (heavyAtom.getHybridization() == BasicAtomType.HybridizationType.SP1)
            maxFromHybridization = 2 - heavy;
        return Math.min(maxFromValency, maxFromHybridization);
    }

    /**
     * Creates the number of hydrogen atoms which can be bonded to the given heavy atom.
     * This method does not create hydrogens for all remaining empty positions only the totalHydrogens if possible.
     *
     * @param molecule the molecule where the heavy atom resides
     * @param heavyAtom the heavy atom that these hydrogens should be bonded to
     * @param totalHydrogens the number of hydrogen atoms which should be bonded to the given heavy atom
     * @return the list of new hydrogen atoms
     */
    public static List<Atom> createNewHydrogens(Molecule molecule, Atom heavyAtom, int totalHydrogens) {
        // Issues raised here go to a throwaway list and are never reported.
        HydrogenAdder ha = new HydrogenAdder(molecule, new IssueList());
        return ha.createNewHydrogens(heavyAtom, totalHydrogens);
    }

    public static void addNewHydrogens(Molecule molecule, Atom heavyAtom) {
        // Fills up to the maximum without the extra positively charged hydrogen.
        addNewHydrogens(molecule, heavyAtom, getMaximumHydrogensFor(molecule, heavyAtom, false));
    }

    public static void addNewHydrogens(Molecule molecule, Atom heavyAtom, int totalHydrogens) {
        List<Atom> hydrogens = createNewHydrogens(molecule, heavyAtom, totalHydrogens);
        List<Molecule.AppendHydrogenAtom> aas = new ArrayList<>();
        for (Atom a : hydrogens) {
            aas.add(Molecule.AppendHydrogenAtom.createAppendAtomWithoutExistingBond(heavyAtom, a));
        }
        molecule.addAppendHydrogenAtoms(aas);
        // Cached neighbour lists and bond sums are dropped before the implicit counts and
        // hydrogen-bond type are recomputed with the new atoms.
        molecule.invalidate(true);
        molecule.updateImplicitHydrogens();
        HydrogenBondUtils.setHydrogenBondType(molecule, heavyAtom);
    }

    /**
     * Creates the number of hydrogen atoms which can be bonded to the given heavy atom.
     * This method does not create hydrogens for all remaining empty positions only the totalHydrogens if possible.
     *
     * @param heavyAtom the heavy atom that these hydrogens should be bonded to
     * @param totalHydrogens the number of hydrogen atoms which should be bonded to the given heavy atom
     * @return the list of new hydrogen atoms
     */
    private List<Atom> createNewHydrogens(Atom heavyAtom, int totalHydrogens) {
        List<Atom> newHydrogens = new ArrayList<>();
        int heavy = molecule.getHeavyNeighboursCached(heavyAtom).size();
        int hydro = molecule.getNeighboursCached(heavyAtom).size() - heavy;
        // Directions are worked out from all current neighbours, existing hydrogens included, so
        // new atoms fill only the remaining positions.
        Vector3[] dirs = getEmptyDirections(heavyAtom, heavy + hydro);
        // If there are fewer directions than requested, fewer hydrogens are made. A null direction
        // is skipped, not replaced.
        for (int i = 0; i < dirs.length && i < totalHydrogens; ++i) {
            if (dirs[i] != null) {
                Atom a = Atom.createHydrogenAtom();
                a.setPosition(heavyAtom.getPosition().addBy(dirs[i].normalized(), getHydrogenDistance(heavyAtom.getElement())));
                newHydrogens.add(a);
            }
        }
        return newHydrogens;
    }

    /**
     * Adds the hydrogen atoms as specified by the implicit hydrogen counter of each heavy atom.
     *
     * @return the list of added hydrogen atoms
     */
    private List<Atom> add() {
        List<Atom> hydrogens = new ArrayList<>();
        List<Atom> heavyAtoms = new ArrayList<>();

        // A lone atom never receives hydrogens.
        if (molecule.getAtoms().size() == 1)
            return Collections.emptyList();

        for (Atom heavyAtom : molecule.getAtoms()) {
            if (heavyAtom.getElement().isH() || heavyAtom.getImplicitHydrogenCount() == 0) {
                continue;
            }
            // After the reset, newHydrogenAtoms is at most zero, so the loop below adds nothing.
            if (heavyAtom.getImplicitHydrogenCount() < 0) {
                // Negative counts receive no hydrogens
                heavyAtom.setImplicitHydrogenCount(0);
            }

            int heavy = molecule.getHeavyNeighboursCached(heavyAtom).size();
            int hydro = molecule.getNeighboursCached(heavyAtom).size() - heavy;
            Vector3[] dirs = getEmptyDirections(heavyAtom, heavy + hydro);
            double dist = getHydrogenDistance(heavyAtom.getElement());
            // The implicit count is the total wanted, existing hydrogens included. A count of 3
            // with one hydrogen already bonded gives 2 new.
            int newHydrogenAtoms = heavyAtom.getImplicitHydrogenCount() - hydro;
            if (Logger.isEnabledDebugData())
                Logger.addDebugData(heavyAtom, String.format("Adding %s new hydrogens. Heavy Ns: %s, Existing H: %s, dirs: %s", newHydrogenAtoms, heavy, hydro, dirs.length));
            // When more hydrogens are needed than there are free positions, the atom is skipped
            // entirely instead of being partly filled.
            if (newHydrogenAtoms > dirs.length)
                if (DISABLE_WARNINGS || newHydrogenAtoms == dirs.length + 1)
                    continue;
            for (int i = 0; i < dirs.length && i < newHydrogenAtoms; ++i) {
                if (dirs[i] == null) {
                    if (Logger.isEnabledDebugData())
                        Logger.addDebugData(heavyAtom, "Could not add atom");
                    continue; // Something went wrong
                }
                Atom a = Atom.createHydrogenAtom();
                a.setPosition(heavyAtom.getPosition().addBy(dirs[i].normalized(), dist));
                hydrogens.add(a);
                heavyAtoms.add(heavyAtom);
                if (Logger.isEnabledDebugData())
                    Logger.addDebugData(heavyAtom, "Added atom:" + a.toString());

            }
        }
        // Attaching waits until the loop over molecule.getAtoms() has finished, so that list is
        // not altered while it is iterated and every direction comes from the original neighbours.
        // heavyAtoms.get(i) is the parent of hydrogens.get(i).
        for (int i = 0; i < hydrogens.size(); ++i) {
            molecule.addHydrogenAtom(heavyAtoms.get(i), hydrogens.get(i));
        }
        molecule.invalidate(true);
        return hydrogens;
    }

    /**
     * Returns a list of vectors with the empty directions where bonds can be formed for this atom. Note that no
     * bonds may be formed at all
     *
     * @param a the atom
     * @param neighbors number of neighbours (heavy and hydrogen neighbours)
     * @return the list of vectors where bonds can be formed
     */
    private Vector3[] getEmptyDirections(Atom a, int neighbors) {
        // Combinations not handled below get no directions: SP3 with four or more neighbours, SP2
        // with none or three or more, and SP1 with none or two or more.
        if (a.getBasicType().hybridization == BasicAtomType.HybridizationType.SP3) {
            if (neighbors == 0) {
                return get4SP3Positions();
            } else if (neighbors == 1) {
                List<Atom> nbs = molecule.getNeighboursCached(a);
                // This vector is not normalized. get3SP3Positions keeps its length, and callers
                // normalize before placing atoms.
                Vector3 d1 = nbs.get(0).getPosition().subtractBy(a.getPosition());
                return get3SP3Positions(d1);
            } else if (neighbors == 2) {
                List<Atom> nbs = molecule.getNeighboursCached(a);
                return get2SP3Positions(nbs.get(0).getPosition().subtractBy(a.getPosition()).normalized(), nbs.get(1).getPosition().subtractBy(a.getPosition()).normalized());
            } else if (neighbors == 3) {
                List<Atom> nbs = molecule.getNeighboursCached(a);
                return get1SP3Position(nbs.get(0).getPosition().subtractBy(a.getPosition()).normalized(), nbs.get(1).getPosition().subtractBy(a.getPosition()).normalized(),
                        nbs.get(2).getPosition().subtractBy(a.getPosition()).normalized());
            }
        } else if (a.getBasicType().hybridization == BasicAtomType.HybridizationType.SP2) {
            if (neighbors == 1) {
                List<Atom> nbs = molecule.getNeighboursCached(a);
                // The two free positions lie in the atom's delocalized plane.
                return get2SP2Positions(molecule.getDelocalizedPlaneCached(a), nbs.get(0).getPosition().subtractBy(a.getPosition()).normalized());
            } else if (neighbors == 2) {
                List<Atom> nbs = molecule.getNeighboursCached(a);
                return get1SP2Position(nbs.get(0).getPosition().subtractBy(a.getPosition()).normalized(), nbs.get(1).getPosition().subtractBy(a.getPosition()).normalized());
            }
        } else if (a.getBasicType().hybridization == BasicAtomType.HybridizationType.SP1) {
            if (neighbors == 1) {
                List<Atom> nbs = molecule.getNeighboursCached(a);
                // The single free SP1 position points straight away from the neighbour.
                return new Vector3[] { a.getPosition().subtractBy(nbs.get(0).getPosition()).normalized() };
            }
        } else {
            Logger.clcWarn("Unknown hybridization type:" + a.getBasicType().hybridization);
            return EMPTY_VECTOR_ARRAY;
        }
        return EMPTY_VECTOR_ARRAY;
    }

    /**
     * Returns the default length of a bond of the given element to a hydrogen atom (in Angstrom)
     *
     * @param e the element
     * @return the bond length
     */
    private static double getHydrogenDistance(Element e) {
        switch (e) {
            case C:
                return 1.09;
            case N:
                return 1.03;
            case O:
                return 1.03;
            // Other elements, S included, are placed 1 Å away.
            default:
                return 1;
        }
    }

    /**
     * @return a set of four empty positions for a tetrahedral carbon atom
     */
    private static Vector3[] get4SP3Positions() {
        Vector3[] v = new Vector3[4];
        v[0] = new Vector3(1, 0, 0);
        // The first position is fixed along x, so apart from that the tetrahedron's orientation is
        // arbitrary.
        Vector3[] otherDirections = get3SP3Positions(v[0]);
        for (int i = 0; i < otherDirections.length; ++i)
            v[i + 1] = otherDirections[i];
        return v;
    }

    /**
     * @param dir1 a vector that is at a tetrahedral position for an atom
     * @return a set of three vector paths for the remaining tetrahedrals
     */
    private static Vector3[] get3SP3Positions(Vector3 dir1) {
        Vector3[] v = new Vector3[3];
        Vector3 ortho = dir1.createArbitraryOrtho();
        // Tilting dir1 by the tetrahedral angle about a perpendicular gives one free position. Two
        // 120° turns about dir1 give the other two.
        v[0] = MutableMatrix4.multiply(MutableMatrix4.rotationAboutLine(ANGLE_109D, Vector3.ZERO, ortho), dir1);
        MutableMatrix4 m120 = MutableMatrix4.rotationAboutLine(ANGLE_120D, Vector3.ZERO, dir1);
        v[1] = MutableMatrix4.multiply(m120, v[0]);
        v[2] = MutableMatrix4.multiply(m120, v[1]);
        return v;
    }

    /**
     * @param dir1 first position
     * @param dir2 second position
     * @return an array of vector path directions for the tetrahedral positions not occupied by dir1 and dir2
     */
    static Vector3[] get2SP3Positions(Vector3 dir1, Vector3 dir2) {
        Vector3[] v = new Vector3[2];
        // acos needs unit vectors, and both callers pass normalized ones.
        double x = Math.acos(dir1.dot(dir2));
        // y is chosen so the two new directions are as far apart as each is from dir1 and dir2.
        // With n = cos y, the condition is 2n² - 1 = -n·cos(x/2). Example: x = 109.47° gives
        // cos(x/2) = 0.577, so y = 54.74° and the new pair is also 109.47° apart.
        double y = getAngleFor2SP3Positions(x);
        // This axis lies in the plane of dir1 and dir2. Rotating the reversed bisector about it by
        // ±y lifts the two results to opposite sides of that plane.
        Vector3 rotDir = dir1.subtractBy(dir2).normalized();
        Vector3 rotVec = dir1.addBy(dir2).normalized().negate();
        v[0] = MutableMatrix4.multiply(MutableMatrix4.rotation(y, rotDir), rotVec);
        v[1] = MutableMatrix4.multiply(MutableMatrix4.rotation(-y, rotDir), rotVec);
        return v;
    }

    private static double getAngleFor2SP3Positions(double x) {
        double b = Math.cos(x/2.0);
        return Math.acos(0.25*(-b + Math.sqrt(b*b + 8)));
    }

    /**
     * @param dir1 first direction
     * @param dir2 second direction
     * @param dir3 third direction
     * @return an array of positions for the last tetrahedral position
     */
    private static Vector3[] get1SP3Position(Vector3 dir1, Vector3 dir2, Vector3 dir3) {
        Vector3 dirFrom1to2 = dir2.subtractBy(dir1);
        Vector3 dirFrom1to3 = dir3.subtractBy(dir1);
        // The directions must be unit length so their tips span a plane whose normal lies along
        // the missing bond.
        Vector3 normalToPlane = Vector3.cross(dirFrom1to2, dirFrom1to3).normalized();
        // If the input directions are "left turning" in a right handed coordinate system
        // the space in front of the vectors are to the "right" and empty.
        if (normalToPlane.dot(dir1) > 0)
            return new Vector3[] { normalToPlane.negate() };
        return new Vector3[] { normalToPlane };
    }

    private static Vector3[] get2SP2Positions(Vector3 planeNormal, Vector3 dir1) {
        Vector3[] v = new Vector3[2];
        // Two 120° turns about the plane normal, starting from the neighbour direction, give the
        // trigonal positions.
        MutableMatrix4 m120 = MutableMatrix4.rotationAboutLine(ANGLE_120D, Vector3.ZERO, planeNormal);
        v[0] = MutableMatrix4.multiply(m120, dir1);
        v[1] = MutableMatrix4.multiply(m120, v[0]);
        return v;
    }

    private static Vector3[] get1SP2Position(Vector3 dir1, Vector3 dir2) {
        Vector3[] v = new Vector3[1];
        // The free position is opposite the bisector of the two neighbour directions.
        v[0] = dir1.addBy(dir2).negate().normalized();
        return v;
    }
}
