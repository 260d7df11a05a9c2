/*
 * Computes a logP correction from two independent molecule-wide tests, adding -2.28 when
 * hasNitroCorrection holds and 0.551 when hasHydroxylCorrection holds, so the result is 0, -2.28,
 * 0.551 or -1.729. The first test needs a carboxylPattern, sulfonylPattern or phosphatePattern
 * match plus an unconjugated non-aromatic SP3 nitrogen with a qualifying neighbour. The second
 * needs an acyclic planar donor and acceptor four bonds apart whose positions lie 2.6 to 3.1
 * apart. AtomUtils2 supplies conjugation and topological distance.
 */
package com.zalvevio.structure.base.algorithms;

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

public class SpecialGroupCorrection {

    private static final MoleculePattern carboxylPattern = MoleculePattern.compile("[C^3]([O^1])[O^1]");
    private static final MoleculePattern nitroPattern = MoleculePattern.compile("[N^3]([O^1])([O^1])");
    private static final MoleculePattern phosphatePattern = MoleculePattern.compile("[P^4]([O^1])([O^1])([*])([*])");
    private static final MoleculePattern sulfonylPattern = MoleculePattern.compile("[S^4]([O^1])([O^1])([O^1])([*])");

    private double correction;
    /**
     * Each flag records whether its test added to correction.
     */
    private boolean nitroCorrected;
    private boolean hydroxylCorrected;

    private SpecialGroupCorrection() {
    }

    public static SpecialGroupCorrection fromMolecule(Molecule m) {
        SpecialGroupCorrection corr = new SpecialGroupCorrection();

        if (corr.hasNitroCorrection(m)) {
            corr.correction += -2.28;
            corr.nitroCorrected = true;
        }

        if (corr.hasHydroxylCorrection(m)) {
            corr.correction += .551;
            corr.hydroxylCorrected = true;
        }

        return corr;
    }

    public double getCorrection() {
        return correction;
    }

    public boolean isNitroCorrected() {
        return nitroCorrected;
    }

    public boolean isHydroxylCorrected() {
        return hydroxylCorrected;
    }

    /**
     * Atoms of carboxylPattern matches are collected when the carbon is planar and the two oxygens
     * together carry 0 or 1 implicit hydrogens; one hydrogen on each oxygen (2) rejects the match.
     * These atoms are later excluded as neighbours. If none are collected and there is no sulfonyl
     * or phosphate match, the test returns false before nitrogens are examined.
     */
    private boolean hasNitroCorrection(Molecule m) {

        MoleculeMatcher matcher = carboxylPattern.createMoleculeMatcher(m);
        Set<Atom> planarAtoms = new HashSet<Atom>();
        while (matcher.find()) {
            Atom carbon = m.getAtoms().get(matcher.getAtomTemplateMatch(0));
            Atom o1 = m.getAtoms().get(matcher.getAtomTemplateMatch(1));
            Atom o2 = m.getAtoms().get(matcher.getAtomTemplateMatch(2));
            int h_count = o1.getImplicitHydrogenCount() + o2.getImplicitHydrogenCount();
            boolean correct_hs = (h_count == 0 || h_count == 1);
            if (m.isPlanar(carbon) && correct_hs) {
                planarAtoms.add(carbon);
                planarAtoms.add(o1);
                planarAtoms.add(o2);
            }
        }
        boolean hasPlanarAtoms = !planarAtoms.isEmpty();

        boolean hasSulfonyl = sulfonylPattern.createMoleculeMatcher(m).find();
        boolean hasPhosphate = phosphatePattern.createMoleculeMatcher(m).find();

        if (!hasPlanarAtoms && !hasSulfonyl && !hasPhosphate) {
            return false;
        }

        boolean hasSp3Nitrogen = false;

        List<Atom> sp3nitrogens = new ArrayList<Atom>();
        for (Atom a : m.getAtoms()) {
            if (a.isN()) {
                boolean isSp3 = a.getHybridization() == BasicAtomType.HybridizationType.SP3;
                boolean isAliphatic = a.getBasicType().aromaticity != BasicAtomType.Aromaticity.AROMATIC;
                if (isSp3 && isAliphatic) {
                    hasSp3Nitrogen = true;
                    sp3nitrogens.add(a);
                }
            }
        }

        // Only non-aromatic SP3 nitrogens go on; if there are none, the test is false.
        if (!hasSp3Nitrogen) {
            return false;
        }

        // Nitrogens that findConjugatedAtoms marks true are skipped; every other one is checked
        // neighbour by neighbour.
        Map<Atom, Boolean> conjugatedAtoms = AtomUtils2.findConjugatedAtoms(m);
        for (Atom sp3nitro : sp3nitrogens) {
            if (conjugatedAtoms.containsKey(sp3nitro) && conjugatedAtoms.get(sp3nitro)) {
                continue;
            }

            // The first neighbour that is not a hydrogen, a halogen, a collected carboxyl atom, an
            // atom of a planar nitro match, or a carbon triple-bonded to nitrogen makes the whole
            // test true.
            for (Atom n : m.getNeighboursCached(sp3nitro)) {
                if (n.isH()) {
                    continue;
                }
                if (isHalogen(n)) {
                    continue;
                }
                if (isInPlanarSet(n, planarAtoms)) {
                    continue;
                }
                if (isPartOfPlanarNitro(n, m)) {
                    continue;
                }
                if (isBondedToNitrile(n, m)) {
                    continue;
                }
                return true;
            }
        }

        return false;
    }

    /**
     * True for a carbon that has a TRIPLE bond whose partner, as returned by bondedWith, is
     * nitrogen.
     */
    private boolean isBondedToNitrile(Atom a, Molecule m) {
        if (a.isC()) {
            for (Bond b : m.getBondsCached(a)) {
                if (b.bondedWith(a).isN() && b.getBondType() == Bond.BondType.TRIPLE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reruns the nitro matcher on every call. A match counts only if the nitrogen is planar and
     * none of the three atoms has implicit hydrogens, the same conditions nitroContribution uses
     * to score a group.
     */
    private boolean isPartOfPlanarNitro(Atom a, Molecule m) {
        MoleculeMatcher matcher = nitroPattern.createMoleculeMatcher(m);
        while (matcher.find()) {
            Atom n = m.getAtoms().get(matcher.getAtomTemplateMatch(0));
            Atom o1 = m.getAtoms().get(matcher.getAtomTemplateMatch(1));
            Atom o2 = m.getAtoms().get(matcher.getAtomTemplateMatch(2));
            if (m.isPlanar(n)) {
                if (o1.getImplicitHydrogenCount() == 0 && o2.getImplicitHydrogenCount() == 0 && n.getImplicitHydrogenCount() == 0) {
                    if (a.equals(n) || a.equals(o1) || a.equals(o2)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isInPlanarSet(Atom a, Set<Atom> planar) {
        return planar.contains(a);
    }

    private boolean isHalogen(Atom a) {
        Element element = a.getElement();
        return element.isF() || element.isCl() || element.isBr() || element.isI();
    }

    /**
     * Only acyclic, planar atoms are considered. They go into donors (SP3 N or O with implicit
     * hydrogens) and acceptors (oxygens that pass isHydroxylOxygen), and one atom can land in both
     * lists. Distances are checked only when both lists are non-empty.
     */
    private boolean hasHydroxylCorrection(Molecule m) {

        List<Atom> planarDonors = new ArrayList<Atom>();
        List<Atom> planarOxygens = new ArrayList<Atom>();
        for (Atom a : m.getAtoms()) {
            if (m.isInCycle(a)) {
                continue;
            }
            if (!m.isPlanar(a)) {
                continue;
            }
            if (isAminoOrHydroxylSp3(a)) {
                planarDonors.add(a);
            }
            if (isHydroxylOxygen(a, m)) {
                planarOxygens.add(a);
            }
        }

        if (planarDonors.isEmpty() || planarOxygens.isEmpty()) {
            return false;
        }

        return hasCyclicContact(m, planarDonors, planarOxygens);
    }

    private List<Atom> getRingNeighbours(Molecule m, Atom a) {
        List<Atom> neighbours = new ArrayList<Atom>();
        for (Atom n : m.getHeavyNeighboursCached(a)) {
            if (m.isInCycle(n)) {
                neighbours.add(n);
            }
        }
        return neighbours;
    }

    private boolean hasCyclicContact(Molecule m, List<Atom> donors, List<Atom> oxygens) {
        Set<Atom> o = new HashSet<Atom>(oxygens);

        for (Atom d : donors) {
            if (hasCloseContact(d, m, o)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Candidates are acceptors exactly four bonds from a. If both a and the candidate have ring
     * neighbours, some pair of those neighbours must share a value in getCycleArray. Otherwise the
     * method returns false at once, without trying later candidates. A position difference from
     * 2.6 to 3.1 inclusive gives true: 2.8 passes, 3.2 does not.
     */
    private boolean hasCloseContact(Atom a, Molecule m, Set<Atom> oxygens) {

        List<Atom> heavyNeighbours = AtomUtils2.getAtomsAtDistance(a, m, 4);

        Vector3 origin = a.getPosition();
        for (Atom n : heavyNeighbours) {

            if (!oxygens.contains(n)) {
                continue;
            }

            List<Atom> ringNeighbours1 = getRingNeighbours(m, a);
            List<Atom> ringNeighbours2 = getRingNeighbours(m, n);
            if (!(ringNeighbours1.isEmpty() || ringNeighbours2.isEmpty())) {
                boolean same_ring = false;

                int[] ringarray = m.getCycleArray();

                for (Atom r1 : ringNeighbours1) {
                    for (Atom r2 : ringNeighbours2) {
                        if (ringarray[r1.getIndex()] == ringarray[r2.getIndex()]) {
                            same_ring = true;
                        }
                    }
                }
                if (!same_ring) {
                    return false;
                }
            }

            double dist = origin.subtractBy(n.getPosition()).length();
            if (dist >= 2.6 && dist <= 3.1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any SP2 oxygen qualifies. An SP3 oxygen qualifies only with exactly two neighbours, one
     * hydrogen and one heavy atom, in either order.
     */
    private boolean isHydroxylOxygen(Atom a, Molecule m) {
        if (!a.isO()) {
            return false;
        }

        boolean sp2 = a.getHybridization() == BasicAtomType.HybridizationType.SP2;
        if (sp2) {
            return true;
        }

        boolean sp3 = a.getHybridization() == BasicAtomType.HybridizationType.SP3;
        List<Atom> neighbours = m.getNeighboursCached(a);
        boolean one_hydrogen = neighbours.size() == 2;
        if (sp3 && one_hydrogen) {
            Atom n1 = neighbours.get(0);
            Atom n2 = neighbours.get(1);
            if (n1.isH() && n2.isHeavy()) {
                return true;
            }
            if (n1.isHeavy() && n2.isH()) {
                return true;
            }
        }

        return false;
    }

    private boolean isAminoOrHydroxylSp3(Atom a) {

        boolean sp3 = a.getHybridization() == BasicAtomType.HybridizationType.SP3;
        boolean has_hydrogen = a.getImplicitHydrogenCount() > 0;

        if (a.isN() || a.isO()) {
            if (sp3 && has_hydrogen) {
                return true;
            }
        }
        return false;
    }
}
