package com.zalvevio.structure.base.algorithms;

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
 * Calculator for xLogP for molecules. The predicted log P is the sum of the
 * contributions of the heavy atoms, whose types are read from
 * <code>/Data/XLogPAtomTypes.txt</code>.
 *
 * @see CyclicComponentResolver
 */
public class XLogPCalculator {

    private final Molecule molecule;
    private double logP;

    private Map<Atom, Boolean> inRing = new HashMap<Atom, Boolean>();
    private Map<Atom, TriposAtomType> triposTypes = new HashMap<Atom, TriposAtomType>();
    private Map<Atom, Boolean> conjugated = new HashMap<Atom, Boolean>();
    private Set<Atom> lipoAtoms = new HashSet<Atom>();
    private Set<Atom> specialAtoms = new HashSet<Atom>();

    private static final List<XLogPAtomType> ATOM_TYPES;

    static {
        List<XLogPAtomType> atomTypes = new ArrayList<XLogPAtomType>();
        InputStream is = AtomContextCollection.class.getResourceAsStream("/Data/XLogPAtomTypes.txt");
        Logger.dev("Initialized atom types: /Data/XLogPAtomTypes.txt");

        // A missing resource reaches this line as a null stream and fails, and any exception in
        // this block leaves the class unusable for the rest of the run.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only lines whose first character is '#' count as comments.
                if (line.startsWith("#")) {
                    continue;
                }

                if (line.trim().isEmpty()) {
                    continue;
                }

                // A line with leading whitespace splits into an empty first field plus the rest,
                // so it fails the six-field check below.
                String[] som = line.split("\\s+");

                if (som.length != 6) {
                    throw new IllegalArgumentException("Could not deserialize XLogPAtomType: " + line);
                }

                atomTypes.add(new XLogPAtomType(som[0], som[1], som[2], som[3], som[4], som[5]));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        // File order is kept because computeContribution takes the first matching type, so earlier
        // entries shadow later ones.
        ATOM_TYPES = Collections.unmodifiableList(atomTypes);
    }

    private static final MoleculePattern CARBONYL_PATTERN = MoleculePattern.compile("[C^2][O^1]");
    private static final MoleculePattern SP3_CARBON_OXYGEN_PATTERN = MoleculePattern.compile("[C^3][O^1]");

    private String label;
    private Map<Atom, String> atomLabels = new HashMap<Atom, String>();

    private XLogPCalculator(Molecule molecule) {
        this.molecule = molecule;
        initialize();
    }

    public static XLogPCalculator calculate(Molecule molecule, Map<Atom, String> atomLabels) {
        XLogPCalculator calculator = new XLogPCalculator(molecule);

        // Caller-labelled atoms add nothing to logP and keep their given label, but as special
        // atoms they still change how neighbouring bonds match.
        calculator.specialAtoms.addAll(atomLabels.keySet());

        for (Atom atom : molecule.getAtoms()) {
            if (atom.isH()) {
                continue;
            }

            if (atomLabels.containsKey(atom)) {
                calculator.atomLabels.put(atom, atomLabels.get(atom));

                continue;
            }

            // An atom no type matches adds 0.0 and is labelled "Unknown".
            calculator.logP += calculator.computeContribution(atom);

            // computeContribution leaves its result in label, so this must be read right after
            // that call.
            calculator.atomLabels.put(atom, calculator.label);
        }

        return calculator;
    }
    
    /**
     * Typing must run before collectLipophilicAtoms and markSpecialAtoms, which both read
     * triposTypes.
     */
    private void initialize() {
        molecule.buildIndices();
        molecule.updateImplicitHydrogens();

        assignTriposTypes();
        assignRingMembership();

        conjugated = AtomUtils2.findConjugatedAtoms(molecule);

        collectLipophilicAtoms();

        markSpecialAtoms();
    }

    private void markSpecialAtoms() {
        markCarbonylCarbons();

        markNitrogenNeighbours();
    }

    private void markNitrogenNeighbours() {
        for (Atom atom : molecule.getAtoms()) {
            if (atom.getElement() != Element.N) {
                continue;
            }

            for (Atom neighbour : molecule.getHeavyNeighboursCached(atom)) {
                if (neighbour.getElement() != Element.C) {
                    continue;
                }

                if (molecule.getBondBetween(atom, neighbour).getBondType() != Bond.BondType.DOUBLE) {
                    continue;
                }

                // Exclude aromatics
                if (triposTypes.get(neighbour) == TriposAtomType.CAR) {
                    continue;
                }

                specialAtoms.add(neighbour);
            }
        }
    }

    private void markCarbonylCarbons() {
        MoleculeMatcher matcher = CARBONYL_PATTERN.createMoleculeMatcher(molecule);

        while (matcher.find()) {
            Atom carbon = molecule.getAtoms().get(matcher.getAtomTemplateMatch(0));
            Atom oxygen = molecule.getAtoms().get(matcher.getAtomTemplateMatch(1));

            Bond.BondType bondType = molecule.getBondBetween(carbon, oxygen).getBondType();

            if (bondType != Bond.BondType.DOUBLE) {
                continue;
            }

            // Skip oxygens that carry hydrogens
            if (oxygen.getImplicitHydrogenCount() != 0) {
                continue;
            }

            // Exclude aromatics
            if (triposTypes.get(carbon) == TriposAtomType.CAR) {
                continue;
            }

            specialAtoms.add(carbon);
        }

        matcher = SP3_CARBON_OXYGEN_PATTERN.createMoleculeMatcher(molecule);

        while (matcher.find()) {
            Atom carbon = molecule.getAtoms().get(matcher.getAtomTemplateMatch(0));
            Atom oxygen = molecule.getAtoms().get(matcher.getAtomTemplateMatch(1));

            Bond.BondType bondType = molecule.getBondBetween(carbon, oxygen).getBondType();

            if (bondType != Bond.BondType.DOUBLE) {
                continue;
            }

            if (oxygen.getImplicitHydrogenCount() != 0) {
                continue;
            }

            // Exclude aromatics
            if (triposTypes.get(carbon) == TriposAtomType.CAR) {
                continue;
            }

            specialAtoms.add(carbon);
        }
    }

    private void assignTriposTypes() {
        List<TriposAtomType> triposAtomTypes = TriposAtomType.assignTriposAtomTypes(molecule);

        // The returned type list is taken to be in the same order as molecule.getAtoms().
        int index = 0;
        for (Atom atom : molecule.getAtoms()) {
            TriposAtomType type = triposAtomTypes.get(index);
            
            if (type == TriposAtomType.NPL3) {
                // If sp3, set as N3
                // Otherwise, set as N2
                if (atom.getBasicType().hybridization == BasicAtomType.HybridizationType.SP3) {
                    type = TriposAtomType.N3;
                } else {
                    type = TriposAtomType.N2;
                }
            }

            // Carboxylate oxygens are typed as O2
            if (type == TriposAtomType.OCO2) {
                type = TriposAtomType.O2;
            }

            triposTypes.put(atom, type);

            index++;
        }
    }

    private void assignRingMembership() {
        CyclicComponentResolver resolver = new CyclicComponentResolver(molecule);
        resolver.resolveCyclicComponents();

        int[] colors = resolver.getColors();

        int index = 0;
        for (Atom atom : molecule.getAtoms()) {
            // Colours are index-aligned with getAtoms(), and a non-negative colour means the atom
            // lies in a cyclic component.
            inRing.put(atom, colors[index] >= 0);
            index++;
        }
    }

    /**
     * Each rule must take a different bond, so a bond used by one rule is removed before the next
     * is tried. Rules are matched greedily in list order. An empty rule list always matches, and
     * bonds left over after all rules are allowed.
     */
    private boolean matchesBondRules(Atom atom, List<BondPattern> rules) {
        List<Bond> bindingBonds = new ArrayList<Bond>(molecule.getBondsCached(atom));

        for (BondPattern rule : rules) {
            Bond match = findMatchingBond(rule, atom, bindingBonds);

            if (match == null) {
                return false;
            }

            bindingBonds.remove(match);
        }

        return true;
    }

    private Bond findMatchingBond(BondPattern rule, Atom origin, List<Bond> bonds) {
        for (Bond bond : bonds) {
            Bond.BondType bondType;

            // Delocalized bonds are read as single when one of their atoms
            // is a nitrogen, and as double otherwise.
            if (bond.getBondType() == Bond.BondType.DELOCALIZED &&
                    (bond.getAtom1().getElement() == Element.N ||
                    bond.getAtom2().getElement() == Element.N)) {

                bondType = Bond.BondType.SINGLE;
            } else if (bond.getBondType() == Bond.BondType.DELOCALIZED) {
                bondType = Bond.BondType.DOUBLE;
            } else {
                bondType = bond.getBondType();
            }

            Atom other = getOtherAtom(origin, bond);
            Element otherElement = other.getElement();

            // The first bond in list order that fits the rule is returned.
            if (rule.getBondType() == bondType && rule.getElementClass().matches(otherElement)) {
                return bond;
            }

            // If it does not match, a bond from a non-sulfur atom to a special
            // atom is still accepted by rules whose element class allows
            // nitrogen.
            if (origin.getElement() == Element.S || !specialAtoms.contains(getOtherAtom(origin, bond))) {
                continue;
            }

            if (rule.getElementClass().matches(Element.N)) {
                return bond;
            }
        }

        return null;
    }

    private Atom getOtherAtom(Atom atom, Bond bond) {
        if (bond.getAtom1() == atom) {
            return bond.getAtom2();
        } else {
            return bond.getAtom1();
        }
    }
    
    private void collectLipophilicAtoms() {
        
        // Add all atoms, and exclude the non-lipophilic ones
        lipoAtoms.addAll(molecule.getAtoms());

        for (Atom atom1 : molecule.getAtoms()) {
            // Hydrogens, carbons and iodines do not exclude any atoms
            if (atom1.isH()) {
                continue;
            }
                        
            if (atom1.isC()) {
                continue;
            }
            
            if (atom1.getElement() == Element.I) {
                continue;
            }

            // The distances array is indexed like molecule.getAtoms().
            int[] distances = AtomUtils2.getTopologicalDistances(atom1, molecule, 3);
            
            for (int i = 0; i < distances.length; i++) {
                Atom atom2 = molecule.getAtoms().get(i);
                
                if (!lipoAtoms.contains(atom2)) {
                    continue;
                }
                
                // Remove all atoms that are not sp3 carbons
                if (triposTypes.get(atom2) != TriposAtomType.C3) {
                    lipoAtoms.remove(atom2);
                    continue;
                }
                
                // Remove methyl carbons within two bonds
                if (distances[i] < 3 && distances[i] > 0 && atom2.getImplicitHydrogenCount() == 3) {
                    lipoAtoms.remove(atom2);
                    continue;
                }
                
                // Remove methylene carbons within three bonds
                if (distances[i] < 4 && distances[i] > 0 && atom2.getImplicitHydrogenCount() == 2) {
                    lipoAtoms.remove(atom2);
                    continue;
                }
            }
        }
    }

    private boolean matchesCondition(XLogPAtomType.AtomCategory condition, Atom atom) {
        switch (condition) {
            case LIPO:
                return lipoAtoms.contains(atom);

            case NONE:
                return true;

            case PI:
                // Both PI and RING unbox a map value, so an atom missing from the map throws a
                // NullPointerException.
                return conjugated.get(atom);

            case RING6:
                // RING6 and RING5 are decided only by heavy-neighbour count: RING5 when it is
                // exactly three, RING6 otherwise.
                return molecule.getHeavyNeighboursCountCached(atom) != 3;

            case RING5:
                return molecule.getHeavyNeighboursCountCached(atom) == 3;

            case RING:
                return inRing.get(atom);

            default:
                return false;
        }
    }

    private double computeContribution(Atom atom) {
        for (XLogPAtomType atomType : ATOM_TYPES) {
            if (atomType.getType() != triposTypes.get(atom)) {
                continue;
            }

            // Check hydrogen count, if present
            if (atomType.getValence() != -1) {
                if (atomType.getValence() != atom.getImplicitHydrogenCount()) {
                    continue;
                }
            }

            if (!matchesCondition(atomType.getCategory(), atom)) {
                continue;
            }

            if (!matchesBondRules(atom, atomType.getBondRules())) {
                continue;
            }

            label = atomType.getName();

            return atomType.getContribution();
        }

        boolean failOnUnmatched = false;
        if (failOnUnmatched) {
            throw new IllegalStateException(String.format("Could not match atom index %d in molecule %s%n%nTripos %s%nHydrogens %d%n",
                    atom.getIndex(), molecule.getName(), triposTypes.get(atom).toString(), atom.getImplicitHydrogenCount()));
        }

        label = "Unknown";

        return 0.0;
    }

    /**
     * Gets the predicted log P value for the molecule that was put into this
     * calculator.
     *
     * @return log P
     */
    public double getLogP() {
        return logP;
    }

    /**
     * Gets a mapping from atoms to their type names.
     *
     * @return Atom label map
     */
    public Map<Atom, String> getAtomLabels() {
        return atomLabels;
    }
}
