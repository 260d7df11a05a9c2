package com.zalvevio.structure.base.algorithms.molecularproperties.logp;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.matching.MoleculeMatcher;
import com.zalvevio.api.structure.base.matching.MoleculePattern;
import com.zalvevio.api.structure.base.math.Vector3;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Correction factors for the XLogP algorithm. There are two: one for amino acids and one for internal
 * hydrogen bonds.
 */
public class CorrectionFactors {
    /**
     * Added once when the amino acid check passes, however many acid groups or nitrogens match.
     */
    private static final double AA_CORRECTION_FACTOR = -2.28;
    /**
     * Added once when at least one donor/acceptor pair qualifies, however many pairs there are.
     */
    private static final double HB_CORRECTION_FACTOR = 0.551;

    private static final MoleculePattern CARBOXYL = MoleculePattern.compile("[C^3]([O^1])[O^1]");
    private static final MoleculePattern NITRO = MoleculePattern.compile("[N^3]([O^1])([O^1])");
    private static final MoleculePattern PHOSPHO_GROUPS = MoleculePattern.compile("[P^4]([O^1])([O^1])([*])([*])");
    private static final MoleculePattern SULFATE = MoleculePattern.compile("[S^4]([O^1])([O^1])([O^1])([*])");

    /**
     * Sum of the factors that applied: 0, -2.28, 0.551, or -1.729 when both apply.
     */
    private double totalContributions;
    private boolean aminoAcidContribution;
    private boolean hydrogenBondContribution;


    /**
     * Instances come only from calculate, so the two flags and the sum are always set together.
     */
    private CorrectionFactors() {

    }

    /**
     * Calculates the correction factors for a molecule.
     *
     * @param molecule The molecule
     * @return The contributions
     */
    public static CorrectionFactors calculate(Molecule molecule) {
        // A new instance per call, so values from different molecules never add up.
        CorrectionFactors instance = new CorrectionFactors();

        if (instance.foundAminoAcid(molecule)) {
            instance.totalContributions += AA_CORRECTION_FACTOR;
            instance.aminoAcidContribution = true;
        }
        if (instance.foundInternalHydrogenBond(molecule)) {
            instance.totalContributions += HB_CORRECTION_FACTOR;
            instance.hydrogenBondContribution = true;
        }
        return instance;
    }

    /**
     * Gets the total contributions from the correction factors.
     *
     * @return The total contributions
     */
    public double getTotalContributions() {
        return totalContributions;
    }

    /**
     * True if a contribution from the amino acid correction factor is applied.
     *
     * @return True if applied
     */
    public boolean hasAminoAcidContribution() {
        return aminoAcidContribution;
    }

    /**
     * True if a contribution from the hydrogen bond correction factor is applied.
     *
     * @return True if applied
     */
    public boolean hasHydrogenBondContribution() {
        return hydrogenBondContribution;
    }


    /**
     * Checks molecule for amino acid correction factor candidate.
     *
     * @param molecule The molecule
     * @return True or false depending on if an amino acid correction contribution is found
     */
    private boolean foundAminoAcid(Molecule molecule) {
        // Three stages, each returning false early. First an acid group: an accepted carboxyl, a
        // sulfate or a phospho match. Then an sp3 non-aromatic nitrogen. Then such a nitrogen, not
        // pi-conjugated, with a neighbour that passes every exclusion. The acid and the nitrogen
        // are not required to be connected.
        MoleculeMatcher matcher = CARBOXYL.createMoleculeMatcher(molecule);
        // Holds only the atoms of accepted carboxyl matches. A nitrogen neighbour in this set is
        // skipped later.
        Set<Atom> carbonylAtoms = new HashSet<>();
        while (matcher.find()) {
            Atom c = molecule.getAtoms().get(matcher.getAtomTemplateMatch(0));
            Atom o1 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(1));
            Atom o2 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(2));

            int implicitHydrogens = (o1.getImplicitHydrogenCount() + o2.getImplicitHydrogenCount());
            // Sum 0 or 1 is accepted. For example, one hydrogen on each oxygen gives 2, and the
            // match is skipped.
            boolean isHydrogenCountValid = (implicitHydrogens == 0 || implicitHydrogens == 1);
            boolean isPlanar = molecule.isPlanar(c);

            if (isPlanar && isHydrogenCountValid) {
                // Save carboxylic groups for later use in determining whether aliphatic N is part of group.
                carbonylAtoms.add(c);
                carbonylAtoms.add(o1);
                carbonylAtoms.add(o2);
            }
        }

        // Check if we found a carboxyl group.
        boolean foundCarboxylGroup = true;
        if (carbonylAtoms.isEmpty()) {
            foundCarboxylGroup = false;
        }

        // Sulfate and phospho matches get no further checks; one match of either is enough.
        matcher = SULFATE.createMoleculeMatcher(molecule);
        boolean foundSulfateGroup = matcher.find();

        matcher = PHOSPHO_GROUPS.createMoleculeMatcher(molecule);
        boolean foundPhosphoGroup = matcher.find();

        // The algorithm is terminated if none of the above functional groups are found.
        if (!(foundCarboxylGroup || foundSulfateGroup || foundPhosphoGroup)) {
            return false;
        }

        // Check for aliphatic amines (sp3, non-aromatic nitrogen).
        boolean foundAliphaticNitrogen = false;
        List<Atom> nitrogensFound = new ArrayList<>();
        for (Atom a : molecule.getAtoms()) {
            if (a.isN()) {
                boolean isSp3 = (a.getHybridization() == BasicAtomType.HybridizationType.SP3);
                boolean isNonAromatic = (a.getBasicType().aromaticity != BasicAtomType.Aromaticity.AROMATIC);
                if (isSp3 && isNonAromatic) {
                    foundAliphaticNitrogen = true;
                    nitrogensFound.add(a);
                }
            }
        }

        // The algorithm terminates if no aliphatic amine is found.
        if (!foundAliphaticNitrogen) {
            return false;
        }

        /* Check for a non-pi-conjugated nitrogen that has a neighbour which is neither hydrogen nor halogen
         and not part of a carbonyl group, a Nitrile (C#N) or a Nitro (N(=O)=O) group. */
        Map<Atom, Boolean> isPiConjugated = XLogPUtils.checkForPiConjugatedNeighbors(molecule);
        // A nitrogen missing from the map counts as not conjugated.
        for (Atom n : nitrogensFound) {
            if (isPiConjugated.containsKey(n) && isPiConjugated.get(n)) {
                continue;
            }

            List<Atom> neighbors = molecule.getNeighboursCached(n);
            // The first neighbour that passes all exclusions decides true. Neighbours of a
            // conjugated nitrogen are never looked at.
            for (Atom na : neighbors) {
                if (na.isH() || isHalogen(na) || isPartOfCarbonylGroup(na, carbonylAtoms) ||
                        isPartOfNitroGroup(na, molecule) || isPartOfNitrilGroup(na, molecule)) {
                    continue;
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if the nitrogen neighbour is a carbon triple bonded to a nitrogen.
     *
     * @param molecule The molecule
     * @param na       The atom to compare
     * @return True or false depending on if the atom is part of a Nitrile
     */
    private boolean isPartOfNitrilGroup(Atom na, Molecule molecule) {
        if (na.isC()) {
            // Any triple bond from this carbon to a nitrogen counts; the nitrogen's other bonds
            // are not checked.
            List<Bond> bonds = molecule.getBondsCached(na);
            for (Bond b : bonds) {
                if (b.bondedWith(na).isN() && b.getBondType() == Bond.BondType.TRIPLE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if the atom is part of a Nitro group
     *
     * @param na       The atom
     * @param molecule The molecule
     * @return True or false depending on if an Nitro group is found
     */
    private boolean isPartOfNitroGroup(Atom na, Molecule molecule) {
        // The nitro pattern is matched anew for every neighbour tested, so cost grows with
        // neighbours times nitro matches.
        MoleculeMatcher matcher = NITRO.createMoleculeMatcher(molecule);
        while (matcher.find()) {
            Atom n = molecule.getAtoms().get(matcher.getAtomTemplateMatch(0));
            Atom o1 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(1));
            Atom o2 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(2));

            // Make sure N+(-O )( -O) group is planar and does not have any implicit hydrogens.
            boolean isAcceptable = (molecule.isPlanar(n) && o1.getImplicitHydrogenCount() == 0 &&
                    o2.getImplicitHydrogenCount() == 0 && n.getImplicitHydrogenCount() == 0);

            // Check if the atom (na) is one of the NO2 group atoms.
            boolean isApplicable = (((Object) na).equals(n) || ((Object) na).equals(o1) || ((Object) na).equals(o2));

            if (isAcceptable && isApplicable) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the nitrogen is part of the existing carboxyl groups
     *
     * @param na            The potential nitrogen
     * @param carbonylAtoms The set of atoms that are part of confirmed and selected carboxyl groups
     * @return True or false
     */
    private boolean isPartOfCarbonylGroup(Atom na, Set<Atom> carbonylAtoms) {
        return carbonylAtoms.contains(na);
    }

    /**
     * Checks if an Atom is a Halogen
     *
     * @param na The atom to check
     * @return True or false depending on if the element is a Halogen
     */
    private boolean isHalogen(Atom na) {
        Element e = na.getElement();
        return (e.isF() || e.isCl() || e.isBr() || e.isI());
    }

    /**
     * Checks molecule for internal hydrogen bond between oxygen or nitrogen atoms.
     *
     * @param molecule The molecule to check
     * @return True if an atom pair stand out for making a hydrogen bond and lies within specified distance
     */
    private boolean foundInternalHydrogenBond(Molecule molecule) {
        // Ring atoms and non-planar atoms are left out of both lists before any distance is
        // measured.
        List<Atom> donors = new ArrayList<>();
        List<Atom> acceptors = new ArrayList<>();

        for (Atom a : molecule.getAtoms()) {
            boolean partOfRing = molecule.isInCycle(a);
            if (partOfRing || !molecule.isPlanar(a)) {
                continue;
            }

            if (isPotentialDonor(a)) {
                donors.add(a);
            }
            if (isPotentialAcceptor(a, molecule)) {
                acceptors.add(a);
            }
        }

        if (donors.isEmpty() || acceptors.isEmpty()) {
            return false;
        }

        boolean pathFound = checkForValidPaths(molecule, donors, acceptors);
        return pathFound;
    }

    /**
     * For an atom, return neighbours ring atoms.
     *
     * @param molecule The molecule
     * @param atom     The atom whose heavy neighbours are checked
     * @return Return a list of atoms that are part of a ring
     */
    private List<Atom> getNeighborsPartOfRing(Molecule molecule, Atom atom) {
        List<Atom> ringAtoms = new ArrayList<>();
        // Only heavy neighbours are checked, so a hydrogen never counts as a ring neighbour.
        List<Atom> neighbours = molecule.getHeavyNeighboursCached(atom);
        for (Atom n : neighbours) {
            if (molecule.isInCycle(n)) {
                ringAtoms.add(n);
            }
        }
        return ringAtoms;
    }

    /**
     * Checks if potential acceptors are four bonds away from potential donors.
     *
     * @param molecule  Molecule
     * @param donors    List of potential donor atoms
     * @param acceptors List of potential acceptor atoms
     * @return True or false depending on if there is a valid path.
     */
    private boolean checkForValidPaths(Molecule molecule, List<Atom> donors, List<Atom> acceptors) {
        // A set gives constant-time membership tests for each candidate.
        Set<Atom> acceptorsSet = new HashSet<>(acceptors);

        for (Atom donor : donors) {
            // Stops at the first donor that has a qualifying acceptor.
            boolean foundAcceptor = hasAcceptorFourBondsAway(donor, molecule, acceptorsSet);
            if (foundAcceptor) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the donor has a known acceptor four bonds away which in turn should be within a certain distance
     *
     * @param donor     The donor atom
     * @param molecule  The molecule object
     * @param acceptors Set of potential acceptors
     * @return True or false depending on hydrogen bond W-x-x-Y criteria is matched.
     */
    private boolean hasAcceptorFourBondsAway(Atom donor, Molecule molecule, Set<Atom> acceptors) {
        // Heavy atoms exactly 4 bonds away through heavy atoms, e.g. O-C-C-C-O, read from either
        // oxygen.
        List<Atom> candidates = XLogPUtils.getMatchesNumberOfBondsAway(donor, molecule, 4);
        Vector3 positionDonor = donor.getPosition();

        for (Atom atom : candidates) {
            if (acceptors.contains(atom)) {
                // If both donor and acceptor have ring neighbours, these must share a cycle.
                // Return false if they do not.
                List<Atom> donorNeighborsPartOfRing = getNeighborsPartOfRing(molecule, donor);
                List<Atom> acceptorNeighborsPartOfRing = getNeighborsPartOfRing(molecule, atom);

                if (!donorNeighborsPartOfRing.isEmpty() && !acceptorNeighborsPartOfRing.isEmpty()) {
                    boolean isFused = false;
                    // Atoms with equal values here, indexed by atom index, are taken as sharing a
                    // cycle.
                    int[] cycles = molecule.getCycleArray();

                    for (Atom da : donorNeighborsPartOfRing) {
                        for (Atom aa : acceptorNeighborsPartOfRing) {
                            if (cycles[da.getIndex()] == cycles[aa.getIndex()]) {
                                isFused = true;
                            }
                        }
                    }
                    // A failed shared-cycle test ends the search for this donor; later candidates
                    // are not tried.
                    if (!isFused) {
                        return false;
                    }
                }

                Vector3 positionAcceptor = atom.getPosition();
                // Straight-line distance in coordinate units between donor and acceptor. Only 2.6
                // to 3.1 inclusive is accepted, so 2.9 passes and 3.2 fails.
                double bondLength = positionDonor.subtractBy(positionAcceptor).length();

                // Distance range accepted for an internal hydrogen bond
                if (bondLength >= 2.6 && bondLength <= 3.1) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Returns whether the atom is a potential hydrogen bond acceptor.
     *
     * @param a        The atom to check
     * @param molecule The molecule object
     * @return True or false depending on:
     * <br>(1) The oxygen has an sp<sup>2</sup> hybridisation or
     * <br>(2) The oxygen has an sp<sup>3</sup> hybridisation and 2 neighbours (one hydrogen and one heavy element)
     */
    private boolean isPotentialAcceptor(Atom a, Molecule molecule) {
        if (!a.isO()) {
            return false;
        }

        // Any sp2 oxygen qualifies, with no neighbour check.
        boolean isSp2 = (a.getHybridization() == BasicAtomType.HybridizationType.SP2);
        if (isSp2) {
            return true;
        }

        boolean isSp3 = (a.getHybridization() == BasicAtomType.HybridizationType.SP3);
        List<Atom> neighbors = molecule.getNeighboursCached(a);

        boolean twoNeighbors = (neighbors.size() == 2);

        if (isSp3 && twoNeighbors) {
            Atom n1 = neighbors.get(0);
            Atom n2 = neighbors.get(1);

            // Needs exactly one hydrogen and one heavy neighbour, as on a hydroxyl oxygen. Two
            // heavy neighbours, as in an ether, are rejected.
            if ((n1.isH() && n2.isHeavy()) || (n1.isHeavy() && n2.isH())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether the atom is a potential donor or not.
     *
     * @param a The atom to check
     * @return True if:<br>
     * (1) Is N or O<br>
     * (2) Is SP3 hybridised<br>
     * (3) Have a number of implicit hydrogens greater than 0.
     */
    private boolean isPotentialDonor(Atom a) {
        // Only the implicit hydrogen count is read here; neighbour atoms are not inspected.
        boolean isSp3 = (a.getHybridization() == BasicAtomType.HybridizationType.SP3);
        boolean hydrogensAttached = (a.getImplicitHydrogenCount() > 0);

        if ((!a.isN() && !a.isO()) || (!isSp3) || (!hydrogensAttached)) {
            return false;
        }
        return true;
    }

}
