package com.zalvevio.structure.base.algorithms.molecularproperties.logp;

import com.zalvevio.api.structure.base.chemistry.AtomContextCollection;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.TriposAtomType;
import com.zalvevio.api.structure.base.matching.MoleculeMatcher;
import com.zalvevio.api.structure.base.matching.MoleculePattern;
import com.zalvevio.api.structure.base.utils.CyclicComponentResolver;
import com.zalvevio.api.structure.base.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Assigns XLogP atom types to heavy atoms and sums their score contributions. Instances come only
 * from calculate, which builds every per-atom lookup before scoring.
 */
public class AtomTypes {

    private static final List<XLogPAtomType> XLOGP_ATOMTYPES;

    private final Molecule molecule;

    private Map<Atom, Boolean> isInRing = new HashMap<Atom, Boolean>();
    private Map<Atom, TriposAtomType> triposAtomType = new HashMap<Atom, TriposAtomType>();
    private Map<Atom, Boolean> isPiConjugated = new HashMap<Atom, Boolean>();
    private Set<Atom> isLipophilic = new HashSet<Atom>();
    private Set<Atom> isSpecialGroup = new HashSet<Atom>();
    private Map<Atom, String> atomMatches = new HashMap<Atom, String>();

    private String nameForTesting;

    private double finalscore;

    static {
        // Rules are loaded once, when the class is loaded. Line order in the file sets rule
        // priority, because getAtomScore takes the first match.
        List<XLogPAtomType> acc = new ArrayList<XLogPAtomType>();
        InputStream r = AtomContextCollection.class.getResourceAsStream("/Data/XLogPAtomTypes.txt");
        Logger.dev("Initialized atom types: /Data/XLogPAtomTypes.txt");
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(r))) {
            String s;
            while ((s = bufferedReader.readLine()) != null) {
                if (s.startsWith("#") || s.trim().isEmpty()) {
                    continue;
                }
                final String[] fields = s.split("\\s+");
                if (fields.length == 6) {
                    acc.add(new XLogPAtomType(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5]));
                } else {
                    // Every non-comment, non-blank line needs exactly six whitespace-separated
                    // fields. A malformed line fails class initialization, and the class is then
                    // unusable.
                    throw new IllegalArgumentException("Could not deserialize XLogPAtomType: " + s);
                }
            }
            XLOGP_ATOMTYPES = Collections.unmodifiableList(acc);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private AtomTypes(Molecule molecule) {
        this.molecule = molecule;
        prepareMolecule();
    }

    /**
     * The core algorithm is implemented in this calculate method.
     *
     * @param molecule the molecule to type
     * @param terminalGroupMatches atoms already matched as terminal groups, with their match names
     */
    public static AtomTypes calculate(Molecule molecule, Map<Atom,String> terminalGroupMatches) {
        // The constructor runs prepareMolecule, so the ring, Tripos, pi, lipophilic and
        // special-group lookups are filled before any atom is scored.
        AtomTypes instance = new AtomTypes(molecule);

        // Terminal group atoms count as special groups, so checkBond lets a bond to them satisfy
        // checks that accept nitrogen.
        instance.isSpecialGroup.addAll(terminalGroupMatches.keySet());

        for (Atom a : molecule.getAtoms()) {

            // Hydrogen atoms get no score and no entry in atomMatches.
            if (a.isH()) {
                continue;
            }
            // Terminal group atoms keep the supplied name and add nothing to finalscore.
            if (terminalGroupMatches.containsKey(a)) {
                instance.atomMatches.put(a, terminalGroupMatches.get(a));
                continue;
            }

            instance.finalscore += instance.getAtomScore(a);
            // getAtomScore has just set nameForTesting, to "Unknown" when no rule matched.
            instance.atomMatches.put(a, instance.nameForTesting);
        }
        return instance;
    }

    private static final MoleculePattern CARBONYL_END = MoleculePattern.compile("[C^2][O^1]");
    private static final MoleculePattern CARBONYL = MoleculePattern.compile("[C^3][O^1]");

    private void prepareMolecule() {
        // Indices and implicit hydrogen counts must be current first. The later steps read atoms
        // by index and compare hydrogen counts.
        molecule.buildIndices();
        molecule.updateImplicitHydrogens();

        // Tripos types come first because the lipophilic and special-group steps read
        // triposAtomType.
        getTriposAtomTypes();
        findAllRings();
        isPiConjugated = XLogPUtils.checkForPiConjugatedNeighbors(molecule);
        isLipophilic();
        isSpecialGroup();

    }

    private void isSpecialGroup() {
        isCarbonylGroup();
        isImineIsh();
    }

    /**
     * Marks as special every carbon that is double-bonded to a nitrogen, except aromatic (CAR)
     * carbons.
     */
    private void isImineIsh() {
        for (Atom a : molecule.getAtoms()) {
            if (a.getElement() == Element.N) {
                for (Atom b : molecule.getHeavyNeighboursCached(a)) {
                    if (b.getElement() == Element.C && molecule.getBondBetween(a, b).getBondType() == Bond.BondType.DOUBLE && triposAtomType.get(b) != TriposAtomType.CAR) {
                        isSpecialGroup.add(b);
                    }
                }
            }
        }

    }

    /**
     * Marks as special every carbon with a double bond to an oxygen that has no implicit
     * hydrogens, except CAR carbons. Both patterns are searched under the same condition.
     */
    private void isCarbonylGroup() {
        Atom c, o;
        Bond.BondType bt;
        MoleculeMatcher matcher = CARBONYL_END.createMoleculeMatcher(molecule);
        while (matcher.find()) {
            c = molecule.getAtoms().get(matcher.getAtomTemplateMatch(0));
            o = molecule.getAtoms().get(matcher.getAtomTemplateMatch(1));
            bt = molecule.getBondBetween(c, o).getBondType();
            if (bt == Bond.BondType.DOUBLE && o.getImplicitHydrogenCount() == 0 && triposAtomType.get(c) != TriposAtomType.CAR) {
                isSpecialGroup.add(c);
            }
        }

        matcher = CARBONYL.createMoleculeMatcher(molecule);
        while (matcher.find()) {
            c = molecule.getAtoms().get(matcher.getAtomTemplateMatch(0));
            o = molecule.getAtoms().get(matcher.getAtomTemplateMatch(1));
            bt = molecule.getBondBetween(c, o).getBondType();
            if (bt == Bond.BondType.DOUBLE && o.getImplicitHydrogenCount() == 0 && triposAtomType.get(c) != TriposAtomType.CAR) {
                isSpecialGroup.add(c);
            }
        }

    }

    private void getTriposAtomTypes() {
        // The returned list is read by position, in step with getAtoms order.
        List<TriposAtomType> triposAtomTypes = TriposAtomType.assignTriposAtomTypes(molecule);
        int i = 0;
        for (Atom a : molecule.getAtoms()) {
            TriposAtomType currentTriposAtomType = triposAtomTypes.get(i);
            // NPL3 is split by hybridization into N3 (sp3) or N2 (anything else), so the rules
            // only need N3 and N2.
            if (currentTriposAtomType == TriposAtomType.NPL3) {
                if (a.getBasicType().hybridization == BasicAtomType.HybridizationType.SP3) {
                    currentTriposAtomType = TriposAtomType.N3;
                } else {
                    currentTriposAtomType = TriposAtomType.N2;
                }
            }

            // The OCO2 atom type is treated as O2, so carboxylate oxygens are matched by the O2 rules
            if (currentTriposAtomType == TriposAtomType.OCO2) {
                currentTriposAtomType = TriposAtomType.O2;
            }
            triposAtomType.put(a, currentTriposAtomType);
            i++;
        }
    }

    private void findAllRings() {
        CyclicComponentResolver ccr = new CyclicComponentResolver(molecule);
        ccr.resolveCyclicComponents();
        // Colors are indexed like getAtoms. A negative color means the atom lies in no cycle.
        int[] cycles = ccr.getColors();
        int i = 0;
        for (Atom a : molecule.getAtoms()) {
            isInRing.put(a, cycles[i] >= 0);
            i++;
        }
    }

    /**
     * @param bondCheckList the list of bonds to check for a given atom type.
     * @return true if and only if the atom has a distinct bond matching each of the descriptions in the bond check.
     */
    private boolean areBondsPresent(Atom a, List<BondCheck> bondCheckList) {
        // A copy is taken so matched bonds can be removed without touching the cached list. Each
        // bond satisfies at most one check, so two SINGLE_C checks need two distinct carbon
        // neighbours. Matching is greedy: each check takes the first fitting bond, in list order.
        List<Bond> bonds = new ArrayList<Bond>(molecule.getBondsCached(a));
        for (BondCheck bc : bondCheckList) {
            Bond matchingBond = checkBond(bc, a, bonds);
            if (matchingBond == null) {
                return false;
            } else {
                bonds.remove(matchingBond);
            }
        }
        return true;
    }


    /**
     * Checks if the given list of bonds contains a bond matching the specified bond check. The
     * matching is done with the following assumptions and simplifications:
     * <p/>
     * 1. If any part of a delocalized bond is a nitrogen, it is counted as a single bond.
     * If no part of a delocalized bond is nitrogen, it is counted as a double bond.
     * <p/>
     * 2. A bond to a special group atom (imine or carbonyl carbon, or terminal group atom) matches
     * any bond check whose descriptor accepts nitrogen, unless the atom itself is sulfur.
     *
     * @param bc the bond check to satisfy
     * @param a the atom whose bonds are checked
     * @param bonds the candidate bonds of the atom
     * @return The first bond matching the specified bond check, or null if a matching bond could not be found
     */
    private Bond checkBond(BondCheck bc, Atom a, List<Bond> bonds) {
        for (Bond b : bonds) {
            final Bond.BondType currentBondType;
            if (b.getBondType() == Bond.BondType.DELOCALIZED && (b.getAtom1().getElement() == Element.N || b.getAtom2().getElement() == Element.N)) {
                currentBondType = Bond.BondType.SINGLE;
            } else if (b.getBondType() == Bond.BondType.DELOCALIZED) {
                currentBondType = Bond.BondType.DOUBLE;
            } else
                currentBondType = b.getBondType();
            final Element searchElement = getOtherAtom(a, b).getElement();

            if (bc.getBondType() == currentBondType && bc.getXLogPDescriptor().isMatchToElement(searchElement)) {
                return b;
            } else {
                // Sulfur atoms are never treated as close neighbours of a special group
                if (a.getElement() != Element.S)
                    if (isSpecialGroup.contains(getOtherAtom(a, b)) && bc.getXLogPDescriptor().isMatchToElement(Element.N))
                        return b;
            }
        }
        return null;
    }

    private Atom getOtherAtom(Atom a, Bond b) {
        return b.getAtom1() == a ? b.getAtom2() : b.getAtom1();
    }

    /**
     * Atoms are assumed to be lipophilic until proven otherwise.
     * Once a heteroatom other than iodine is present, every atom whose triposType is not C3 loses it;
     * C3 atoms lose it when they carry three hydrogens within two bonds, or two hydrogens within three
     * bonds, of such a heteroatom.
     */

    private void isLipophilic() {
        isLipophilic.addAll(molecule.getAtoms());
        for (Atom hetAtom : molecule.getAtoms()) {
            if (hetAtom.isH() || hetAtom.isC() || hetAtom.getElement() == Element.I) {
                continue;
            }
            // distances is indexed like getAtoms and searched up to 3 bonds out. A distance of 0
            // marks the heteroatom itself, which the checks below exclude.
            int[] distances = XLogPUtils.getBondDistancesFromAtom(hetAtom, molecule, 3);
            for (int i = 0; i < distances.length; i++) {
                Atom currentAtom = molecule.getAtoms().get(i);
                if (isLipophilic.contains(currentAtom)) {
                    if (triposAtomType.get(currentAtom) != TriposAtomType.C3) {
                        isLipophilic.remove(currentAtom);
                    } else if (distances[i] < 3 && distances[i] > 0 && currentAtom.getImplicitHydrogenCount() == 3) {
                        isLipophilic.remove(currentAtom);
                    } else if (distances[i] < 4 && distances[i] > 0 && currentAtom.getImplicitHydrogenCount() == 2) {
                        isLipophilic.remove(currentAtom);
                    }
                }
            }
        }
    }

    private boolean modifierSatisfied(XLogPAtomType.Modifier modifier, Atom a) {
        switch (modifier) {
            case NONE:
                return true;

            case LIPO:
                return isLipophilic.contains(a);

            case PI:
                return isPiConjugated.get(a);

            case RING:
                return isInRing.get(a);

            // Ring size is inferred only from the heavy neighbour count: 3 heavy neighbours gives
            // RING5.
            case RING5:
                return molecule.getHeavyNeighboursCountCached(a) == 3;

            // Any count other than 3, including 2 or 4, satisfies RING6.
            case RING6:
                return molecule.getHeavyNeighboursCountCached(a) != 3;

            // An unrecognized modifier never matches.
            default:
                return false;
        }
    }

    /**
     * Find the first description which matches the tripos type, any specified number of
     * implicit hydrogens, the modifier, and the bond checks.
     *
     * @param a the atom to score
     * @return the score of the matching description, or 0 if none matches
     */
    private double getAtomScore(Atom a) {
        // The first matching rule wins. A hydrogen count of -1 in a rule matches any implicit
        // hydrogen count.
        for (XLogPAtomType x : XLOGP_ATOMTYPES) {
            if (x.getTriposType() == triposAtomType.get(a) &&
                    (x.getHydrogens() == -1 || x.getHydrogens() == a.getImplicitHydrogenCount()) &&
                    modifierSatisfied(x.getModifier(), a) &&
                    areBondsPresent(a, x.getBondChecks())) {
                nameForTesting = x.getName();
                return x.getScore();
            }
        }
        final boolean debug = false;
        if (debug) {
            throw new IllegalStateException(String.format("Could not match atom index %d in molecule %s%n%nTripos %s%nHydrogens %d%n", a.getIndex(), molecule.getName(), triposAtomType.get(a).toString(), a.getImplicitHydrogenCount()));
        }
        // Atoms not covered by the matching rules contribute nothing
        nameForTesting = "Unknown";
        return 0.0;
    }

    /**
     * Sums up all the atomic contributions.
     *
     * @return double representing the xlogp value contribution from all the atoms in the calculated molecule.
     */
    public double getTotalContributions() {
        // The sum covers scored heavy atoms only. Hydrogens and terminal group atoms add nothing,
        // and an unmatched atom adds 0.
        return finalscore;
    }

    public Map<Atom, String> getAtomMatches() {
        // The map itself is returned, not a copy, so changes by the caller show up here.
        return atomMatches;
    }
}
