package com.zalvevio.api.structure.base.matching;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Molecule;

import java.util.BitSet;
import java.util.List;

/**
 * Defines a matching between a molecule and a molecule pattern.
 */
public class MoleculeMatcher {

    private MoleculePattern pattern;
    private Molecule molecule;
    /**
     * Index of the next seed atom to try. find() advances it after each test, so the last seed is
     * atomID - 1.
     */
    private int atomID;
    private BitSet visited;
    private int[] currentMatch;

    public MoleculeMatcher(MoleculePattern moleculePattern, Molecule molecule) {
        pattern = moleculePattern;
        this.molecule = molecule;
        currentMatch = new int[moleculePattern.getAtomPatterns()];
    }

    /**
     * Search for the next match of the molecule pattern in the molecule. Each
     * atom of the molecule is used in turn as the seed, so the same match may
     * be found again with a different seed atom.
     * 
     * Wen this method returns true the seed atom can be read using
     * getMatchedAtom() and the mapping of pattern atom to molecule atom is
     * found using getAtomTemplateMatch.
     * 
     * @return true if a match was found
     */
    public boolean find() {
        while (atomID < molecule.getAtoms().size()) {
            boolean match = test(atomID);
            // Advanced before returning so the next find() resumes at the following seed instead
            // of finding the same match again.
            atomID++;
            if (match) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the seed atom of the last match. This is the index of the atom in the
     * molecule that was matched with the root pattern.
     * 
     * @return the seed atom of the last match
     */
    public int getMatchedAtom() {
        // Only meaningful after find() returned true. Before any call it yields -1.
        return atomID - 1;
    }

    /**
     * Get the atom the pattern template with the given index. This function is
     * only valid if find() has returned true.
     * 
     * @param index
     *            the index of the pattern to get
     * @return the index of the atom in the molecule that the pattern template
     *         matched.
     */
    public int getAtomTemplateMatch(int index) {
        return currentMatch[index];
    }

    public int getAtomTemplateCount() {
        return currentMatch.length;
    }

    private boolean test(int id) {
        // A fresh visited set for each seed, so atoms marked while trying an earlier seed do not
        // block this one.
        visited = new BitSet(molecule.getAtoms().size());
        MoleculePattern.AtomTemplate root = pattern.getRoot();
        return test(id, root);
    }

    private boolean test(int id, MoleculePattern.AtomTemplate t) {
        Atom a = (Atom) molecule.getAtoms().get(id);
        if (t.matches(molecule, a)) {
            // Written before the children are tried. A failed branch can leave stale entries, and
            // a later successful branch overwrites them.
            currentMatch[t.getIndex()] = id;
            visited.set(id);

            List<MoleculePattern.AtomTemplate> children = t.getChildren();
            if (children.isEmpty()) {
                return true;
            } else {
                List<Atom> nbs = molecule.getHeavyNeighboursCached(a);
                // Each child needs its own neighbour, so fewer neighbours than children can never
                // match.
                if (children.size() > nbs.size()) {
                    return false;
                }

                // map[j] is the position in nbs given to child j. Every ordered choice of distinct
                // neighbours is tried.
                List<int[]> maps = PermutationTools.getPermutations(children.size(), nbs.size());
                for (int[] map : maps) {
                    // Do we map to any atom that is visited
                    boolean visitedAtoms = false;
                    for (int j = 0; j < map.length; j++) {
                        if (visited.get(nbs.get(map[j]).getIndex())) {
                            visitedAtoms = true;
                            break;
                        }
                    }
                    if (!visitedAtoms) {
                        // Snapshot taken before descending. If any child fails, this is restored,
                        // so atoms marked by partly matched subtrees are free again for the next
                        // permutation.
                        BitSet copy = (BitSet) visited.clone();
                        boolean success = true;
                        for (int j = 0; j < map.length; j++) {
                            if (!test(nbs.get(map[j]).getIndex(), children.get(j))) {
                                success = false;
                                break;
                            }
                        }
                        if (success) {
                            return true;
                        }
                        visited = copy;
                    }
                }
                // Unmark this atom so the caller's next permutation may use it in another role.
                visited.clear(id);
                return false;
            }

        } else {
            return false;
        }
    }

}
