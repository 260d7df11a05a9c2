package com.zalvevio.structure.base.algorithms.molecularproperties.logp;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.datatypes.Molecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for helper methods for matching atoms given the 'bonds away' definitions outlined in the algorithm.
 *
 */
public class XLogPUtils {

    private XLogPUtils() {

    }

    /**
     * Get all matches to an atom with exactly parameter bond distance.
     *
     * @param query Atom to investigate
     * @param molecule Molecule to search. Must be same molecule as for query atom.
     * @param bondCount Number of bonds away from query atom
     * @return Return as ArrayList containing all atoms with a given distance
     */
    public static List<Atom> getMatchesNumberOfBondsAway(Atom query, Molecule molecule, int bondCount) {
        // Hydrogens come back as -1 and unreached atoms as 0, so neither matches a positive
        // bondCount.
        int[] distances = getBondDistancesFromAtom(query, molecule, bondCount);
        List<Atom> matches = new ArrayList<>();

        for (int i = 0; i < distances.length; i++) {
            if (distances[i] == bondCount) {
                matches.add(molecule.getAtoms().get(i));
            }
        }
        return matches;
    }


    /**
     * Get all distance(n) between query atoms and molecule atoms. The distance function I(k) traverses only heavy atoms.
     * The matrix distance(n) consists of Iterative stages, k = 0, 1, 2, 3, ..., n.
     *
     * @param query     Query atom
     * @param molecule  The molecule to calculate on
     * @param maxSteps  The maximum number of steps
     * @return Return raw distance information for parsed atom. Position within array corresponds to atom number in original molecule data.
     */
    public static int[] getBondDistancesFromAtom(Atom query, Molecule molecule, int maxSteps) {
        // Breadth-first search over heavy atoms, up to maxSteps layers, indexed like
        // molecule.getAtoms(); atom.getIndex() must equal that position. Results: -1 for hydrogen,
        // 0 for not reached, else the step first reached. For chain A-B-C-D-E from A: B=1, C=2,
        // D=3, E=4. The query is not pre-marked, so with a heavy neighbour it gets 2.
        int[] visited = new int[molecule.getAtoms().size()]; // Zero marks atoms that have not been reached yet.

        for (int i = 0; i < molecule.getAtoms().size(); i++) {
            if (molecule.getAtoms().get(i).isH()) {
                visited[i] = -1; // Set distance to hydrogen to be -1.
            }
        }

        // Set start conditions for search.
        Set<Atom> toBeUpdated = new HashSet<>();
        toBeUpdated.addAll(molecule.getHeavyNeighboursCached(query));

        // Start search
        for (int steps = 1; steps <= maxSteps; steps++) {
            for (Atom atom : toBeUpdated) {
                // Only the first reach sets a value, which makes it the shortest path length.
                if (visited[atom.getIndex()] == 0) {
                    visited[atom.getIndex()] = steps;
                }
            }

            toBeUpdated.clear();
            // The next frontier is the neighbours of atoms set at this step; already-set atoms are
            // skipped by the zero test.
            for (int i = 0; i < visited.length; i++) {
                if (visited[i] == steps) {
                    Atom currentAtom = molecule.getAtoms().get(i);
                    toBeUpdated.addAll(molecule.getHeavyNeighboursCached(currentAtom));
                }
            }
        }
        return visited;
    }


    /**
     * Checks if a molecule contains definite pi conjugative neighbours for any of the atoms.
     *
     * @param molecule The molecule object.
     * @return Map with booleans check, true if atom has a double bond to a neighboring atom
     */
    public static Map<Atom, Boolean> checkForPiConjugatedNeighbors(Molecule molecule) {
        // Every atom ends up with an entry, true or false.
        Map<Atom, Boolean> isPiConjugated = new HashMap<>();
        for (Atom a : molecule.getAtoms()) {
            List<Atom> tempList = molecule.getHeavyNeighboursCached(a);
            boolean flag = false;

            for (Atom b : tempList) {
                if (flag) {
                    break;
                }

                /* Phosphorus neighbours are treated as non-conjugated.
                 * Sulfur neighbours are only considered when they are part of a sulfoxide.
                 */
                if (b.getElement() == Element.P || (b.getElement() == Element.S && !isSulfoxide(molecule, b))) {
                    continue;
                }

                /* A neighbour with a non-single bond (except a delocalized bond on nitrogen)
                 * makes the atom pi-conjugated.
                 */
                for (Bond bond : molecule.getBondsCached(b)) {
                    // The neighbour's bonds include its bond back to a, so a double bond between a
                    // and b is enough to mark a.
                    if (bond.getBondType() != Bond.BondType.SINGLE) {
                        // Delocalized bonds are ignored only on nitrogen neighbours; on other
                        // elements they count.
                        if (b.getElement() != Element.N || bond.getBondType() != Bond.BondType.DELOCALIZED) {
                            isPiConjugated.put(a, true);
                            flag = true;
                            break;
                        }

                    }
                }
            }

            if (!flag) {
                isPiConjugated.put(a, false);
            }
        }

        return isPiConjugated;
    }

    /**
     * Checks for sulfoxides - specified as sulfur atom with 3 heavy neighbours where
     * at least one is an oxygen with a single bond.
     *
     * @param molecule The molecule object
     * @param atom The sulfur atom to perform the check on
     * @return True if the sulfur atom a sulfoxide
     */
    private static boolean isSulfoxide(Molecule molecule, Atom atom) {
        List<Atom> neighbours = molecule.getHeavyNeighboursCached(atom);
        if (neighbours.size() != 3) {
            return false;
        }

        int oxygenCount = 0;
        for (Atom n : neighbours) {
            // Counts oxygens with exactly one bond of any order; an oxygen with further bonds is
            // ignored.
            if (n.getElement().isO()) {
                List<Bond> bonds = molecule.getBondsCached(n);
                if (bonds.size() == 1) {
                    oxygenCount++;
                }
            }
        }
        return (oxygenCount > 0) ? true : false;
    }
}
