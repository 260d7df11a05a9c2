package com.zalvevio.api.structure.base.utils;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.math.Vector3;

import java.util.ArrayList;
import java.util.List;

/**
 * If we consider the graph of a molecule (a collection of vertices and edges), then an
 * automorphism consists of a permutation of the vertices that preserves adjacency. Here
 * mapped vertices must also be similar atoms.
 *
 * By iterating through all automorphisms, it is possible to calculate the lowest RMS deviation
 * for a molecule and its reference.
 */
public class AutomorphismUtils {
	/**
	 * Caps keep the exhaustive search bounded. Because the size check runs after adding, up to 101
	 * symmetries can be returned.
	 */
	private static final int MAX_SYMMETRIES_RETURNED = 100;
	private static final int MAX_NUMBER_OF_SYMMETRY_CALCULATIONS = 1000000;

	/**
	 * getSymmetries fills these fields without resetting them, so each instance serves one call.
	 */
	private boolean cancelSearch;
	private int breakoutCounter;
	private Molecule molecule;
	private List<Integer> symmetry = new ArrayList<>(); // symmetries working array
	/**
	 * heavyToAll maps a heavy index to an atom index. allToHeavy maps an atom index to a heavy
	 * index, or to -1 for non-heavy atoms.
	 */
	private List<Integer> heavyToAll = new ArrayList<>(); // lookup table for index conversion
	private List<Integer> allToHeavy = new ArrayList<>();
	private List<List<Integer>> foundSymmetries = new ArrayList<>(); // symmetries return array
	private List<List<Integer>> adjacentAtoms = new ArrayList<>(); //the atoms around each of the atoms
	private List<Integer> quadAtoms = new ArrayList<>();

	/**
	 * Gets the symmetries (automorphisms) of the heavy atom graph of the supplied molecule.
	 *
	 * Each symmetry is a list indexed by heavy atom index, holding the heavy atom index
	 * that atom is mapped to.
	 */
	public List<List<Integer>> getSymmetries(Molecule molecule) {
		this.molecule = molecule;

		// calculate lookup table  and heavy bonds network
		for (int i = 0; i < molecule.getAtoms().size(); i++) {
			// find adjacency
			if (!molecule.getAtoms().get(i).getElement().isHeavy()) {
				// put a dummy in place to show that this is not a heavy atom
				allToHeavy.add(-1);
				// The -1 keeps allToHeavy aligned with atom indices.
				continue;
			}

			// add entry in the index and adjacency look up tables.
			int heavyID = heavyToAll.size();
			allToHeavy.add(heavyID);
			heavyToAll.add(i);
			adjacentAtoms.add(new ArrayList<>()); // place a dummy
		}

		for (int i = 0; i < heavyToAll.size(); i++) {
			int atomIndex = heavyToAll.get(i);
			List<Integer> neighhbours = molecule.getHeavyNeighboursIndices(molecule.getAtoms().get(atomIndex));

			for (Integer j : neighhbours) {
				// Converts neighbour atom indices to heavy indices, so adjacency and symmetry both
				// work in heavy-index space.
				int heavyID = allToHeavy.get(j);
				adjacentAtoms.get(i).add(heavyID);
			}
			// Only atoms with exactly four heavy neighbours get the chirality check.
			if (neighhbours.size() == 4) {
				quadAtoms.add(i);
			}
			// Any heavy atom with no heavy neighbours aborts the whole search, including a
			// molecule with a single heavy atom.
			if ((neighhbours.isEmpty())) {
				throw new AssertionError("Error when calculating automorphisms for molecule: " + molecule.getName() + ". Nonbonding atom found.");
			}

		}

		// allocate maximum symmetry space
		for (int i = 0; i < heavyToAll.size(); i++) {
			// -1 marks an atom that has no image yet.
			symmetry.add(-1);
		}

		// enter with first atom
		calculateSymmetries(0, -1);

		List<List<Integer>> symmetries = new ArrayList<>();
		// copy to output structures
		for (int j = 0; j < foundSymmetries.size() ; j++) {
			// Copied so callers get lists separate from the internal buffer.
			List<Integer> symmetry = new ArrayList<>();
			for (int i = 0; i < heavyToAll.size(); i++) {
				symmetry.add(foundSymmetries.get(j).get(i));
			}
			symmetries.add(symmetry);
		}

		return symmetries;
	}

	private void calculateSymmetries(int i, int level) {
		if (cancelSearch) {
			return;
		}
		this.breakoutCounter++;
		// Once the call budget is exceeded, cancelSearch makes every pending recursive frame
		// return at once, so the result can be incomplete.
		if (breakoutCounter > MAX_NUMBER_OF_SYMMETRY_CALCULATIONS) {
			Logger.warn("Too complex topology for " + molecule.getName() + ". Stopping automorphism search.");
			Logger.warn("RMSD calculation may not take all symmetries into account.");
			cancelSearch = true;
			return;
		}

		level++;

		// map the ith atom to the current level
		symmetry.set(i, level);

		// now check whether or not the graph is still isomorphic, if yes reiterate else return immediately
		if (isCompatible(i)) {
			// Reaching the last heavy index means every atom has an image.
			if (level == heavyToAll.size() - 1) {
				// found one, copy it to the found symmetries buffer
				List<Integer> symmetryCopy = new ArrayList<>();
				for (Integer p : symmetry) {
					symmetryCopy.add(p);
				}
				foundSymmetries.add(symmetryCopy);
				if (foundSymmetries.size() > MAX_SYMMETRIES_RETURNED) {
					Logger.warn("Stopping search for more permutations. Found more than " + MAX_SYMMETRIES_RETURNED + " automorphisms for molecule: " + molecule.getName());

					cancelSearch = true;
				}
			} else {
				// Tries each unmapped atom as the one to receive the next image.
				for (int j = 0; j < heavyToAll.size(); j++) {
					if (symmetry.get(j) == -1) {
						calculateSymmetries(j, level);
					}
				}
			}
		}

		// leaving successfully or unsuccessfully, reset symmetry
		level--;
		// Undone on return so sibling branches see a clean working array.
		symmetry.set(i, -1);
	}

	private boolean isCompatible(int i) {
		if (!areSimilar(i, symmetry.get(i))) {
			return false;
		}
		for (int q = 0; q < heavyToAll.size(); q++) {
			if (symmetry.get(q) != -1) {
				// otherwise test whether both are bound (first) or unbound (second)
				boolean connectedInOriginal = adjacentAtoms.get(q).contains(i);
				boolean connectedInAutomorphism = adjacentAtoms.get(symmetry.get(q)).contains(symmetry.get(i));
				if (connectedInOriginal != connectedInAutomorphism) {
					return false;
				}
			}
		}
		// also check chirality around atoms with four heavy neighbours

		if (quadAtoms.contains(i)) {
			if (!isRigidPossible(i)) {
				return false;
			}
		}

		List<Integer> neighbours = adjacentAtoms.get(i);
		for (int j = 0; j < neighbours.size(); j++) {
			if (quadAtoms.contains(neighbours.get(j))) {
				if (!isRigidPossible(neighbours.get(j))) {
					return false;
				}
			}
		}

		return true;
	}

	private boolean isRigidPossible(int rootIndex) {
		int rootIndexMapTo = symmetry.get(rootIndex);
		// The check is deferred until the center and all four neighbours are mapped.
		if (rootIndexMapTo == -1) {
			return true;
		}	//if unmapped is always true

		List<Integer> neighbours = adjacentAtoms.get(rootIndex);
		List<Integer> map = new ArrayList<>();
		for (int i = 0; i < neighbours.size(); i++) {
			int mapsTo = symmetry.get(neighbours.get(i));
			if (mapsTo == -1) {
				return true;
			} //unmapped return true
			map.add(mapsTo);
		}
		// check chirality, if not, then clearly no chance to succeed
		return isRigidPossibleGeometric(rootIndex, neighbours.get(0), neighbours.get(1), neighbours.get(2), neighbours.get(3),
				rootIndexMapTo, map.get(0), map.get(1), map.get(2), map.get(3));
	}

	/**
	 * Compares the sign of a triple product before and after mapping, so mirror-image mappings are
	 * rejected. A zero product counts as not positive.
	 */
	private boolean isRigidPossibleGeometric(int r1, int n11, int n12, int n13, int n14, int r2, int n21, int n22, int n23, int n24) {
		Vector3 dir1 = molecule.getAtoms().get(heavyToAll.get(r1)).getPosition().subtractBy(molecule.getAtoms().get(heavyToAll.get(n11)).getPosition());
		Vector3 dir2 = molecule.getAtoms().get(heavyToAll.get(n13)).getPosition().subtractBy(molecule.getAtoms().get(heavyToAll.get(n12)).getPosition());
		Vector3 dir3 = molecule.getAtoms().get(heavyToAll.get(n14)).getPosition().subtractBy(molecule.getAtoms().get(heavyToAll.get(n13)).getPosition());

		boolean positionOriented1 = dir1.dot(Vector3.cross(dir2, dir3)) > 0; // handedness of the original arrangement

		Vector3 bdir1 = molecule.getAtoms().get(heavyToAll.get(r2)).getPosition().subtractBy(molecule.getAtoms().get(heavyToAll.get(n21)).getPosition());
		Vector3 bdir2 = molecule.getAtoms().get(heavyToAll.get(n23)).getPosition().subtractBy(molecule.getAtoms().get(heavyToAll.get(n22)).getPosition());
		Vector3 bdir3 = molecule.getAtoms().get(heavyToAll.get(n24)).getPosition().subtractBy(molecule.getAtoms().get(heavyToAll.get(n23)).getPosition());

		boolean positionOriented2 = bdir1.dot(Vector3.cross(bdir2, bdir3)) > 0; // handedness of the mapped arrangement

		return positionOriented1 == positionOriented2;
	}

	private boolean areSimilar(int atomIndex1, int atomIndex2) {
		// A negative index means unmapped.
		if (atomIndex1 < 0 || atomIndex2 < 0) {
			return false; // unmapped is always false
		}
		if (adjacentAtoms.get(atomIndex1).size() != adjacentAtoms.get(atomIndex2).size()) {
			return false; // adjacency size must be the same
		}

		int atomID1 = heavyToAll.get(atomIndex1);
		int atomID2 = heavyToAll.get(atomIndex2);
		return molecule.getAtoms().get(atomID1).isSimilarTo(molecule.getAtoms().get(atomID2));
	}
}
