package com.zalvevio.structure.base.algorithms.molecularproperties.logp;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.Ring;
import com.zalvevio.api.structure.base.matching.MoleculeMatcher;
import com.zalvevio.api.structure.base.matching.MoleculePattern;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Terminal group additive contributions as defined by atom hybridizations of C and N.
 *
 */
public class TerminalGroups {
    /**
     * Stored on both C and N, and added twice per match, so one cyano group gives 0.066.
     */
    private static final double CYANO_CONTRIBUTION = 0.033;
    /**
     * Doubled like cyano: 1.006 per diazo match.
     */
    private static final double DIAZO_CONTRIBUTION = 0.503;
    /**
     * Counted once and stored on the nitrogen only; the oxygens get no entry.
     */
    private static final double NITRO_CONTRIBUTION = 1.288;
    /**
     * Counted once and stored on the oxygen of each accepted N-O match.
     */
    private static final double NITRO_OXIDE_CONTRIBUTION = -1.210;


    private static final MoleculePattern CYANO = MoleculePattern.compile("[C^2][N^1]");
    private static final MoleculePattern NITRO = MoleculePattern.compile("[N^3]([O^1])([O^1])");
    private static final MoleculePattern DIAZO = MoleculePattern.compile("[N^2][N^1]");
    private static final MoleculePattern NITRO_OXIDE = MoleculePattern.compile("[N^3][O^1]");

    private Map<Atom, Double> atomContributions;
    private double totalContributions;
    /**
     * Group labels per atom. XLogP3 passes these to AtomTypes.calculate.
     */
    private HashMap<Atom, String> atomGroupMatches;

    private TerminalGroups() {
    }

    /**
     * Calculates the sum of contributions.
     *
     * @param molecule Molecule to parse.
     * @return The obtained terminal group additive contribution.
     */
    public static TerminalGroups calculate(Molecule molecule) {
        TerminalGroups instance = new TerminalGroups();
        // Both maps are filled only by the get*Contributions methods.
        instance.atomContributions = new HashMap<>();
        instance.atomGroupMatches = new HashMap<>();

        instance.calculateTerminalGroupContributions(molecule);

        return instance;
    }

    /**
     * Returns the total contributions for all atoms in the molecule
     *
     * @return Total contribution made by this filter.
     */
    public double getTotalContributions() {
        return totalContributions;
    }

    /**
     * Get a map of all found additive atom contributions
     *
     * @return Map with the contribution and atom in question as key.
     */
    public Map<Atom, Double> getAtomContributions() {
        return atomContributions;
    }

    /**
     * Calculates the total contributions made by functional groups as defined in the XLogP publications.
     * Related atoms are also saved for easy reference.
     *
     * @param molecule Molecule to parse.
     */
    private void calculateTerminalGroupContributions(Molecule molecule) {
        // Reset before summing. If two groups match the same atom, the later one overwrites the
        // map entry, while the sum keeps both values.
        totalContributions = 0.0d;
        totalContributions += getCyanoContributions(molecule);
        totalContributions += getDiazoContributions(molecule);
        totalContributions += getNitroContributions(molecule);
        totalContributions += getNitroOxideContributions(molecule);
    }

    /**
     * Returns additive contributions from a Cyano group consisting of a carbon with sp hybridization followed by a triple bonded
     * nitrogen. The sp hybridisation is here given by the MoleculePattern CYANO template.
     *
     * @param mol Molecule to parse.
     * @return Additive contribution made by a cyano group.
     */
    private double getCyanoContributions(Molecule mol) {
        double contribution = 0.0d;
        MoleculeMatcher matcher = CYANO.createMoleculeMatcher(mol);

        while (matcher.find()) {
            Atom c = mol.getAtoms().get(matcher.getAtomTemplateMatch(0));
            Atom n = mol.getAtoms().get(matcher.getAtomTemplateMatch(1));

            // Bond order is checked here. A match whose C-N bond is not triple adds nothing.
            Bond.BondType bt = mol.getBondBetween(c, n).getBondType();
            if (bt == Bond.BondType.TRIPLE) {
                atomContributions.put(c, CYANO_CONTRIBUTION);
                atomContributions.put(n, CYANO_CONTRIBUTION);
                atomGroupMatches.put(c, "-C#N");
                atomGroupMatches.put(n, "-C#N");
                contribution += 2 * CYANO_CONTRIBUTION;
            }
        }

        return contribution;
    }


    /**
     * Returns additive contribution from a terminal diazo group consisting of two sequential nitrogen atoms:
     * A = N+ = N-, represented in this implementation as:
     * Double bond followed by double bond or
     * Single bond followed by triple bond
     *
     * @param mol Molecule to parse.
     * @return Additive contribution read from a parsed diazo group having to sequential nitrogen atoms
     * double-bonded to the same nitrogen atom
     */
    private double getDiazoContributions(Molecule mol) {
        double contribution = 0.0d;

        MoleculeMatcher matcher = DIAZO.createMoleculeMatcher(mol);
        while (matcher.find()) {
            Atom n1 = mol.getAtoms().get(matcher.getAtomTemplateMatch(0));
            Atom n2 = mol.getAtoms().get(matcher.getAtomTemplateMatch(1));

            List<Bond> bonds = mol.getBondsCached(n1);

            /* The first matched nitrogen must have exactly two bonds.
             Whether it is double bound twice or bonded by a single and a triple bond is tested next */
            if (mol.getBondsCached(n1).size() != 2) {
                continue;
            }

            // Accepted pairs are double/double or, in the order getBondsCached returns them,
            // single then triple.
            Bond.BondType bt1 = bonds.get(0).getBondType();
            Bond.BondType bt2 = bonds.get(1).getBondType();

            if ((bt1 == Bond.BondType.DOUBLE && bt2 == Bond.BondType.DOUBLE) || (bt1 == Bond.BondType.SINGLE && bt2 == Bond.BondType.TRIPLE)) {
                atomContributions.put(n1, DIAZO_CONTRIBUTION);
                atomContributions.put(n2, DIAZO_CONTRIBUTION);
                atomGroupMatches.put(n1, "-N=N=N");
                atomGroupMatches.put(n2, "-N=N=N");

                // Added twice because both nitrogens carry the value: 1.006 per match.
                contribution += 2 * DIAZO_CONTRIBUTION;
            }
        }
        return contribution;
    }


    /**
     * Returns additive contribution by a group consisting of a nitrogen (N) bonded to two oxygen atoms (O).
     * <pre>
     * Pattern:
     * {@code
     * / \
     * O   O
     * \  //
     * N
     * }
     * </pre>
     *
     * @param mol Molecule to parse.
     * @return Additive contribution from a nitro group
     */
    private double getNitroContributions(Molecule mol) {
        double contribution = 0.0d;
        MoleculeMatcher matcher = NITRO.createMoleculeMatcher(mol);

        while (matcher.find()) {
            Atom n = mol.getAtoms().get(matcher.getAtomTemplateMatch(0));
            Atom o1 = mol.getAtoms().get(matcher.getAtomTemplateMatch(1));
            Atom o2 = mol.getAtoms().get(matcher.getAtomTemplateMatch(2));

            // Additional tests to confirm nitro group pattern.
            if (mol.isPlanar(n) && o1.getImplicitHydrogenCount() == 0 &&
                    o2.getImplicitHydrogenCount() == 0 && n.getImplicitHydrogenCount() == 0) {

                atomContributions.put(n, NITRO_CONTRIBUTION);
                atomGroupMatches.put(n, "-NO2");
                contribution += NITRO_CONTRIBUTION;
            }
        }

        return contribution;
    }

    /**
     * Returns additive contribution by a group consisting of a nitrogen (N) with a
     * single bond to the oxygen (O) which in turn has no attached hydrogens.
     *
     * The nitrogen must be part of a ring that is not a five-membered ring.
     *
     * @param mol Molecule to parse.
     * @return Additive contribution made by bonds with configuration :N-O.
     */
    private double getNitroOxideContributions(Molecule mol) {
        double contribution = 0.0d;

        // Ring membership is computed once. An atom in several rings keeps the flag of the last
        // ring visited.
        Map<Atom, Boolean> isInFiveRing = new HashMap<>();
        for (Ring r : mol.getRings()) {
            for(Atom a: r.getAtoms()){
                isInFiveRing.put(a, r.is5Ring());
            }
        }

        MoleculeMatcher matcher = NITRO_OXIDE.createMoleculeMatcher(mol);
        while (matcher.find()) {
            Atom n = mol.getAtoms().get(matcher.getAtomTemplateMatch(0));
            Atom o = mol.getAtoms().get(matcher.getAtomTemplateMatch(1));
            Bond.BondType bt = mol.getBondBetween(n, o).getBondType();

            boolean noHydrogens = (o.getImplicitHydrogenCount() == 0);
            boolean inRing = mol.isInRing(n);

            boolean in5Ring = false;
            // An atom in no ring has no entry and counts as not in a five-membered ring.
            if(isInFiveRing.containsKey(n)) {
                in5Ring = isInFiveRing.get(n);
            }

            // All four must hold. A nitrogen in a six-membered ring can qualify; one in a
            // five-membered ring cannot.
            if (bt == Bond.BondType.SINGLE && noHydrogens && inRing && !in5Ring) {
                atomContributions.put(o, NITRO_OXIDE_CONTRIBUTION);
                atomGroupMatches.put(o, ">[N+]-O-");
                contribution += NITRO_OXIDE_CONTRIBUTION;
            }

        }

        return contribution;
    }

    /**
     * Get matches for atoms that are identified in any of the parsed additive contribution motifs covered
     * in this filter class.
     * @return Map with hashed Atom object and a corresponding String id for the fragment.
     */
    public Map<Atom, String> getAtomGroupMatches() {
        return atomGroupMatches;
    }
}
