/*
 * Walks a molecule's heavy-atom graph: getTopologicalDistances spreads outward from a start atom
 * one bond per step, and getAtomsAtDistance filters that array to one exact step.
 * findConjugatedAtoms flags each atom whose heavy neighbours carry a non-single bond. Every method
 * reads only the molecule's cached neighbour and bond lists and builds fresh results, so calls
 * share no state.
 */
package com.zalvevio.structure.base.algorithms;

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

public class AtomUtils2 {

    private AtomUtils2() {
    }

    /**
     * Array positions are atom indices, so molecule.getAtoms().get(i) maps each matching entry
     * back to its atom; hydrogens hold -1 and never match a positive distance.
     */
    public static List<Atom> getAtomsAtDistance(Atom atom, Molecule molecule, int distance) {
        int[] dists = getTopologicalDistances(atom, molecule, distance);
        List<Atom> atmDist = new ArrayList<Atom>();
        for(int i = 0; i < dists.length; ++i) {
            if(dists[i] == distance) {
                atmDist.add(molecule.getAtoms().get(i));
            }
        }

        return atmDist;
    }

    /**
     * The result is indexed like molecule.getAtoms(): -1 for hydrogens, 0 for atoms not reached
     * within distance steps, otherwise the step at which the atom was first stamped.
     */
    public static int[] getTopologicalDistances(Atom atom, Molecule molecule, int distance) {
        int[] distances = new int[molecule.getAtoms().size()];
        for(int i = 0; i < molecule.getAtoms().size(); ++i) {
            if(molecule.getAtoms().get(i).isH()) {
                distances[i] = -1;
            }
        }

        Set<Atom> currAtoms = new HashSet<Atom>();
        currAtoms.addAll(molecule.getHeavyNeighboursCached(atom));

        // Each step stamps the frontier with i only where the entry is still 0, so an atom keeps
        // its earliest step and hydrogens keep -1. The next frontier is the heavy neighbours of
        // every atom stamped i, found by rescanning the whole array.
        for(int i = 1; i <= distance; i++ ) {
            for(Atom a : currAtoms) {
                if(distances[a.getIndex()] == 0) {
                    distances[a.getIndex()] = i;
                }
            }
            currAtoms.clear();
            for(int j = 0; j < distances.length; j++) {
                if(distances[j] == i) {
                    currAtoms.addAll(molecule.getHeavyNeighboursCached(molecule.getAtoms().get(j)));
                }
            }
        }

        return distances;
    }

    /**
     * Every atom of m gets an entry, hydrogens included. It is true once one heavy neighbour has
     * any non-SINGLE bond, and that bond may be the one back to a. Phosphorus neighbours are
     * skipped, sulfur counts only if hasSulfonylOxygen holds, and a nitrogen neighbour's
     * DELOCALIZED bonds are ignored.
     */
    public static Map<Atom, Boolean> findConjugatedAtoms(Molecule m) {

        Map<Atom, Boolean> conjugatedCandidateAtoms = new HashMap<Atom, Boolean>();

        for(Atom a : m.getAtoms()) {
            List<Atom> heavyNeighbours = m.getHeavyNeighboursCached(a);
            boolean conjugated = false;
            for(Atom n : heavyNeighbours) {
                if(conjugated) {
                    break;
                }
                if(n.getElement() == Element.P) {
                    continue;
                }
                if(n.getElement() == Element.S && !hasSulfonylOxygen(m, n)) {
                    continue;
                }
                List<Bond> neighbourBonds = m.getBondsCached(n);
                for(Bond b : neighbourBonds) {
                    Bond.BondType bondType = b.getBondType();
                    if(n.getElement() == Element.N && bondType == Bond.BondType.DELOCALIZED) {
                        continue;
                    }

                    if(bondType != Bond.BondType.SINGLE) {
                        conjugatedCandidateAtoms.put(a, true);
                        conjugated = true;
                        break;
                    }
                }
            }
            if(!conjugated) {
                conjugatedCandidateAtoms.put(a, false);
            }
        }

        return conjugatedCandidateAtoms;
    }

    /**
     * True only for a sulfur with exactly three heavy neighbours where at least one is an oxygen
     * with exactly one bond.
     */
    private static boolean hasSulfonylOxygen(Molecule m, Atom s) {
        List<Atom> heavyNeightbours = m.getHeavyNeighboursCached(s);
        if(heavyNeightbours.size() != 3) {
            return false;
        }

        int sulfonylCount = 0;
        for(Atom n : heavyNeightbours) {
            if(n.getElement().isO()) {
                List<Bond> bonds = m.getBondsCached(n);
                if(bonds.size() == 1) {
                    sulfonylCount++;
                }
            }
        }

        if(sulfonylCount > 0) {
            return true;
        }

        return false;

    }
}
