/*
 * Scores four nitrogen-containing groups of a molecule, each by running a compiled substructure
 * pattern and then checking bond types, ring membership, planarity or implicit hydrogens on the
 * matched atoms. fromMolecule creates both maps before accumulate runs, because each scoring
 * method writes per-atom values and labels into them while returning its own sum. The labels map
 * is what LogPCalculator hands to the XLogP step.
 */
package com.zalvevio.structure.base.algorithms;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.Ring;
import com.zalvevio.api.structure.base.matching.MoleculeMatcher;
import com.zalvevio.api.structure.base.matching.MoleculePattern;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NitrogenFragmentContributions {

    private static final MoleculePattern imineBondPattern = MoleculePattern.compile("[C^2][N^1]");
    private static final MoleculePattern nitroPattern = MoleculePattern.compile("[N^3]([O^1])([O^1])");
    private static final MoleculePattern azidePattern = MoleculePattern.compile("[N^2][N^1]");
    private static final MoleculePattern hydroxylaminePattern = MoleculePattern.compile("[N^3][O^1]");

    /**
     * Per-atom share of total; for a triple-bonded C-N match, for example, the carbon and the
     * nitrogen each get 0.033, which add to the 0.066 counted for that match.
     */
    private Map<Atom, Double> atomContributions;

    private double total;

    private HashMap<Atom, String> atomLabels;

    private NitrogenFragmentContributions() {
    }

    public static NitrogenFragmentContributions fromMolecule(Molecule m) {
        NitrogenFragmentContributions fc = new NitrogenFragmentContributions();
        fc.atomContributions = new HashMap<Atom, Double>();
        fc.atomLabels = new HashMap<Atom, String>();
        fc.accumulate(m);
        return fc;
    }

    public double getTotal() {
        return total;
    }

    public Map<Atom, Double> getAtomContributions() {
        return atomContributions;
    }

    /**
     * Total is reset before summing. The four calls run in a fixed order, so when one atom is
     * matched by two groups, the later method's value and label replace the earlier one.
     */
    private void accumulate(Molecule m) {
        total = 0;
        total += nitrileContribution(m);
        total += azideContribution(m);
        total += nitroContribution(m);
        total += nitrogenOxideContribution(m);
    }

    private double nitrileContribution(Molecule molecule) {
        double ncon = 0;

        MoleculeMatcher matcher = imineBondPattern.createMoleculeMatcher(molecule);
        while (matcher.find()) {
            Atom carbon = molecule.getAtoms().get(matcher.getAtomTemplateMatch(0));
            Atom nitrogen = molecule.getAtoms().get(matcher.getAtomTemplateMatch(1));
            Bond b = molecule.getBondBetween(carbon, nitrogen);

            // A pattern match is scored only when the bond between the two matched atoms is
            // TRIPLE.
            if (b.getBondType() == Bond.BondType.TRIPLE) {
                atomContributions.put(carbon, 0.033);
                atomContributions.put(nitrogen, 0.033);
                atomLabels.put(carbon, "-C#N");
                atomLabels.put(nitrogen, "-C#N");
                ncon += 0.066;
            }
        }

        return ncon;
    }

    private double azideContribution(Molecule m) {

        double ncon = 0;

        MoleculeMatcher matcher = azidePattern.createMoleculeMatcher(m);
        while (matcher.find()) {

            Atom first = m.getAtoms().get(matcher.getAtomTemplateMatch(0));
            Atom second = m.getAtoms().get(matcher.getAtomTemplateMatch(1));

            List<Bond> bonds = m.getBondsCached(first);
            // The first matched nitrogen must have exactly two bonds, compared in the order
            // getBondsCached lists them. Each accepted match adds 1.006, which is 0.503 on each of
            // the two matched atoms.
            if (m.getBondsCached(first).size() == 2) {

                Bond.BondType b1type = bonds.get(0).getBondType();
                Bond.BondType b2type = bonds.get(1).getBondType();

                // Either =N= or -N# on the matched nitrogen
                if ((b1type == Bond.BondType.DOUBLE && b2type == Bond.BondType.DOUBLE) ||
                        (b1type == Bond.BondType.SINGLE && b2type == Bond.BondType.TRIPLE)) {

                    atomContributions.put(first, 0.503);
                    atomContributions.put(second, 0.503);
                    atomLabels.put(first, "-N=N=N");
                    atomLabels.put(second, "-N=N=N");
                    ncon += 1.006;
                }
            }
        }

        return ncon;
    }

    private double nitroContribution(Molecule m) {
        double ncon = 0;

        MoleculeMatcher matcher = nitroPattern.createMoleculeMatcher(m);
        while (matcher.find()) {

            Atom n = m.getAtoms().get(matcher.getAtomTemplateMatch(0));
            Atom o1 = m.getAtoms().get(matcher.getAtomTemplateMatch(1));
            Atom o2 = m.getAtoms().get(matcher.getAtomTemplateMatch(2));
            // Scored only when the nitrogen is planar and none of the three atoms has implicit
            // hydrogens; the whole 1.288 is stored on the nitrogen.
            if (m.isPlanar(n)) {
                if (o1.getImplicitHydrogenCount() == 0 && o2.getImplicitHydrogenCount() == 0 && n.getImplicitHydrogenCount() == 0) {
                    atomContributions.put(n, 1.288);
                    atomLabels.put(n, "-NO2");
                    ncon += 1.288;
                }
            }

        }

        return ncon;
    }

    private double nitrogenOxideContribution(Molecule m) {
        double ncon = 0;

        /* Create fast lookup for whether an atom is in a 5 ring or not */
        Map<Atom, Boolean> fiveRingMap = new HashMap<Atom, Boolean>();
        // An atom that lies in several rings keeps the flag of the last ring getRings lists for
        // it.
        for (Ring ring : m.getRings()) {
            for (Atom atom : ring.getAtoms()) {
                fiveRingMap.put(atom, ring.is5Ring());
            }
        }

        MoleculeMatcher matcher = hydroxylaminePattern.createMoleculeMatcher(m);
        while (matcher.find()) {

            Atom nitrogen = m.getAtoms().get(matcher.getAtomTemplateMatch(0));
            Atom oxygen = m.getAtoms().get(matcher.getAtomTemplateMatch(1));
            Bond.BondType bondType = m.getBondBetween(nitrogen, oxygen).getBondType();

            boolean bare = oxygen.getImplicitHydrogenCount() == 0;
            boolean cycled = m.isInRing(nitrogen);
            boolean in5ring = false;
            // A nitrogen that appears in no ring from getRings keeps in5ring false.
            if (fiveRingMap.containsKey(nitrogen)) {
                in5ring = fiveRingMap.get(nitrogen);
            }

            // Needs a single N-O bond, an oxygen without implicit hydrogens, and a ring nitrogen
            // not flagged as in a five-membered ring. Each such match lowers the total by 1.210,
            // and that value is stored on the oxygen.
            if (bondType == Bond.BondType.SINGLE && bare && cycled && !in5ring) {
                atomContributions.put(oxygen, -1.210);
                atomLabels.put(oxygen, ">[N+]-O-");
                ncon += -1.210;
            }
        }

        return ncon;
    }

    public Map<Atom, String> getAtomLabels() {
        return atomLabels;
    }
}
