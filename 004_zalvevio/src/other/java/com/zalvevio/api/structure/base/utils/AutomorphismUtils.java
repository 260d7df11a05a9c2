/*
 * Enumerates mappings of a molecule's heavy atoms onto each other that preserve atom similarity,
 * bonding and, at atoms with four heavy neighbours, handedness. getSymmetries builds index maps
 * between all atoms and heavy atoms plus a heavy-atom adjacency list, then runs a backtracking
 * search that hands out target positions one at a time and prunes any partial mapping that fails a
 * check. The search stops after 1,000,000 calls or once more than 100 mappings are stored. Each
 * call appends to the instance's lists and counters without clearing them.
 */
package com.zalvevio.api.structure.base.utils;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.math.Vector3;

import java.util.ArrayList;
import java.util.List;

public class AutomorphismUtils {

	/**
	 * Position i holds the heavy index that heavy atom i is currently mapped to, or -1 while
	 * unassigned.
	 */
	private List<Integer> symmetry = new ArrayList<Integer>();
	private List<Integer> heavyToAll = new ArrayList<Integer>();
	/**
	 * Heavy index of each atom, or -1 for atoms that are not heavy; heavyToAll is its inverse.
	 */
	private List<Integer> allToHeavy = new ArrayList<Integer>();
	private List<List<Integer>> foundSymmetries = new ArrayList<List<Integer>>();
	private List<List<Integer>> adjacentAtoms = new ArrayList<List<Integer>>();
	/**
	 * Heavy indices of atoms with exactly four heavy neighbours, whose mappings get a handedness
	 * check.
	 */
	private List<Integer> quadAtoms = new ArrayList<Integer>();
	private Molecule molecule;

	public List<List<Integer>> getSymmetries(Molecule m) {
		molecule = m;
		for (int index = 0; index < m.getAtoms().size(); index++) {
			if (!m.getAtoms().get(index).getElement().isHeavy()) {
				allToHeavy.add(-1);
			} else {
				int heavyIndex = heavyToAll.size();
				allToHeavy.add(heavyIndex);
				heavyToAll.add(index);
				adjacentAtoms.add(new ArrayList<Integer>());
			}
		}
		for (int symIndex = 0; symIndex < heavyToAll.size(); symIndex++) {
			int index = heavyToAll.get(symIndex);
			List<Integer> neighbours = m
					.getHeavyNeighboursIndices(m.getAtoms().get(index));
			for (int n : neighbours) {
				int neighbourIndex = allToHeavy.get(n);
				adjacentAtoms.get(symIndex).add(neighbourIndex);
			}
			if (neighbours.size() == 4)
				quadAtoms.add(symIndex);
			// A heavy atom with no heavy neighbours throws, so a molecule with a single heavy atom
			// fails here.
			if (neighbours.isEmpty())
				throw new AssertionError(
						"Error when calculating automorphisms for molecule: " + m.getName() + ". Nonbonding atom found.");
		}
		for (int n = 0; n < heavyToAll.size(); n++) {
			symmetry.add(-1);
		}
		// The first call gives target 0 to heavy atom 0; each deeper call gives the next target to
		// one still-unmapped atom.
		calculateSymmetries(0, -1);

		List<List<Integer>> allSymmetries = new ArrayList<List<Integer>>();
		// Each returned list is indexed by heavy atom and holds that atom's target heavy index.
		for (int s = 0; s < foundSymmetries.size(); s++) {
			List<Integer> symmetry = new ArrayList<Integer>();
			for (int n = 0; n < heavyToAll.size(); n++) {
				symmetry.add(foundSymmetries.get(s).get(n));
			}
			allSymmetries.add(symmetry);
		}
		return allSymmetries;
	}

	private int breakoutCounter;
	private boolean cancelSearch;
	private static final int MAX_SYMMETRIES_RETURNED = 100;
	private static final int MAX_NUMBER_OF_SYMMETRY_CALCULATIONS = 1000000;

	private void calculateSymmetries(int index, int sought) {
		if (cancelSearch)
			return;
		breakoutCounter++;
		if (breakoutCounter > MAX_NUMBER_OF_SYMMETRY_CALCULATIONS) {
			Logger.warn("Too complex topology for " + molecule.getName() + ". Stopping automorphism search.");
			Logger.warn("RMSD calculation may not take all symmetries into account.");
			cancelSearch = true;
			return;
		}

		// sought is the target handed out at this depth, so a mapping is complete once the last
		// target, the heavy count minus one, is assigned.
		sought++;
		symmetry.set(index, sought);
		if (isCompatible(index)) {
			if (sought == heavyToAll.size() - 1) {
				List<Integer> newSymmetry = new ArrayList<Integer>();
				for (int s : symmetry)
					newSymmetry.add(s);
				foundSymmetries.add(newSymmetry);
				// The limit is checked after adding, so up to 101 mappings can be stored.
				if (foundSymmetries.size() > MAX_SYMMETRIES_RETURNED) {
					Logger.warn("Stopping search for more permutations. Found more than " + MAX_SYMMETRIES_RETURNED + " automorphisms for molecule: " + molecule.getName());
					cancelSearch = true;
				}
			} else {
				// Every unmapped atom is tried for the next target, which is how the orderings are
				// explored.
				for (int s = 0; s < heavyToAll.size(); s++) {
					if (symmetry.get(s) == -1) {
						calculateSymmetries(s, sought);
					}
				}
			}
		}
		sought--;
		// Unassigning on the way out restores the shared mapping for the caller's next branch.
		symmetry.set(index, -1);
	}

	private boolean isCompatible(int index) {
		// The new pair must be similar, and for each assigned atom s, whether s bonds to index
		// must match whether their targets bond, so bonds map onto bonds and non-bonds onto
		// non-bonds.
		if (!areSimilar(index, symmetry.get(index))) {
			return false;
		}
		for (int s = 0; s < heavyToAll.size(); s++) {
			if (symmetry.get(s) != -1) {
				if (adjacentAtoms.get(s).contains(index) != (adjacentAtoms.get(
						symmetry.get(s)).contains(symmetry.get(index)))) {
					return false;
				}
			}
		}
		// Handedness is checked at the new atom and at each four-neighbour atom beside it, since
		// this assignment may complete that neighbour's set.
		if (quadAtoms.contains(index)) {
			if (!isRigidPossible(index)) {
				return false;
			}
		}
		List<Integer> adjacent = adjacentAtoms.get(index);
		for (int a = 0; a < adjacent.size(); a++) {
			if (quadAtoms.contains(adjacent.get(a))) {
				if (!isRigidPossible(adjacent.get(a))) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean isRigidPossible(int index) {
		// The check passes until the centre and all four neighbours are mapped, so pruning happens
		// only once the whole set is assigned.
		int s = symmetry.get(index);
		if (s == -1)
			return true;
		List<Integer> neighbours = adjacentAtoms.get(index);
		List<Integer> corr = new ArrayList<Integer>();
		for (int n = 0; n < neighbours.size(); n++) {
			int s2 = symmetry.get(neighbours.get(n));
			if (s2 == -1)
				return true;
			corr.add(s2);
		}
		return isRigidPossibleGeometric(index, neighbours.get(0),
				neighbours.get(1), neighbours.get(2), neighbours.get(3), s,
				corr.get(0), corr.get(1), corr.get(2), corr.get(3));
	}

	private boolean isRigidPossibleGeometric(int index1, int index2, int index3,
			int index4, int index5, int index11, int index22, int index33,
			int index44, int index55) {
		// Each flag is the sign of (b - a) × (c - b) · (centre - a), where a, b and c are the
		// first three neighbours; the mapping survives only when the original and mapped atoms
		// give the same sign, so mirror-image arrangements are rejected.
		boolean add = Vector3.cross(
			(((Atom) molecule.getAtoms().get(heavyToAll.get(index3)))
				.getPosition()).subtractBy(((Atom) molecule.getAtoms().get
						(heavyToAll.get(index2))).getPosition()),
			(((Atom) molecule.getAtoms().get(heavyToAll.get(index4)))
				.getPosition()).subtractBy(((Atom) molecule.getAtoms().get
						(heavyToAll.get(index3))).getPosition())).dot
						(((Atom) molecule.getAtoms().get(heavyToAll.get(index1)))
							.getPosition().subtractBy(((Atom)
									molecule.getAtoms().get(heavyToAll.get(index2)))
									.getPosition())) > 0;
		boolean add2 = Vector3.cross(
			(((Atom) molecule.getAtoms().get(heavyToAll.get(index33)))
				.getPosition()).subtractBy(((Atom) molecule.getAtoms().get
						(heavyToAll.get(index22))).getPosition()),
			(((Atom) molecule.getAtoms().get(heavyToAll.get(index44)))
				.getPosition()).subtractBy(((Atom) molecule.getAtoms().get
						(heavyToAll.get(index33))).getPosition())).dot
						(((Atom) molecule.getAtoms().get(heavyToAll.get(index11)))
							.getPosition().subtractBy(((Atom)
									molecule.getAtoms().get(heavyToAll.get(index22)))
									.getPosition())) > 0;
		return (add == add2);
	}

	private boolean areSimilar(int index, int s) {
		// Negative indices never match; heavy-neighbour counts must agree before Atom.isSimilarTo
		// is consulted.
		if (index < 0 || s < 0)
			return false;
		if (adjacentAtoms.get(index).size() != adjacentAtoms.get(s).size())
			return false;
		int index2 = heavyToAll.get(index);
		int s2 = heavyToAll.get(s);
		if (((Atom) molecule.getAtoms().get(index2))
				.isSimilarTo(((Atom) molecule.getAtoms().get(s2)))) {
			return true;
		} else {
			return false;
		}
	}

}
