/*
 * Measures how far two conformations of a molecule lie apart as the root-mean-square deviation of
 * heavy-atom positions, compared as given with no superposition. Atoms are paired either by list
 * index or, for each symmetry permutation, through m1's heavy-atom ordering, keeping the smallest
 * result; isCompatible checks that index pairing lines up element by element.
 */
package com.zalvevio.api.structure.base.utils;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.math.Vector3;

import java.util.ArrayList;
import java.util.List;

public final class RmsdUtils {
	
	private RmsdUtils() { assert false; }
	
	public static double getRmsd(Molecule m1, Molecule m2) {
		return getRmsd(m1, m2, RmsdType.USING_ATOM_IDS);
	}

	public static double getRmsd(Molecule m1, Molecule m2, List<List<Integer>> automorphisms) {
		return calcRmsdByAutomorphisms(m1, m2, automorphisms);
	}
	
	/**
	 * Index pairing expects m2 to hold an atom at every index where m1 has a heavy atom; the
	 * default label falls through to this branch.
	 */
	public static double getRmsd(Molecule m1, Molecule m2, RmsdType type) {
		double rmsd = 0;
		switch (type) {
		case USING_AUTOMORPHISMS: 
			return calcRmsdByAutomorphisms(m1, m2, null) ;
		default:
		case USING_ATOM_IDS:
			int heavyAtomCount = 0;
			for (int i = 0; i < m1.getAtoms().size(); i++) {
				if (m1.getAtoms().get(i).getElement().isHeavy()) {
					Vector3 pos = m1.getAtoms().get(i).getPosition();
					Vector3 pos2 = m2.getAtoms().get(i).getPosition();
					rmsd += (pos.x() - pos2.x()) * (pos.x() - pos2.x());
					rmsd += (pos.y() - pos2.y()) * (pos.y() - pos2.y());
					rmsd += (pos.z() - pos2.z()) * (pos.z() - pos2.z());
					heavyAtomCount++;
				}
			}
			rmsd /= heavyAtomCount;
			rmsd = Math.sqrt(rmsd);
		}
		
		return rmsd;
	}

	/**
	 * heavyAtomIdxMap turns a heavy-atom ordinal into an atom index of m1, and that index is then
	 * read from m2, so both molecules need the same atom order. Example: heavy atoms at indices 0,
	 * 2, 3 give map [0, 2, 3]; permutation [0, 2, 1] pairs m1 atom 2 with m2 atom 3. An empty
	 * permutation list leaves the result at 1000.
	 */
	private static double calcRmsdByAutomorphisms(Molecule m1, Molecule m2, List<List<Integer>> automorphisms) {
		double rmsd;
		double bestRmsd = 1000;
		// Calculate Rmsd based on symmetries
		List<Integer> heavyAtomIdxMap = new ArrayList<>();
		for (int i = 0; i < m1.getAtoms().size(); i++) {
			if (m1.getAtoms().get(i).getElement().isHeavy()) {
				heavyAtomIdxMap.add(i);
			}
		}
		if (automorphisms == null) {
			// Symmetries are computed from m1 only when the caller passed none.
			automorphisms = new AutomorphismUtils().getSymmetries(m1);
		}
		for (List<Integer> symmetries : automorphisms) {
			rmsd = 0;
			int i = 0;
			for (Atom a : m1.getAtoms()) {
				if (!a.getElement().isH()) {
					final int nn = heavyAtomIdxMap.get(symmetries.get(i++));
					if (nn>=m2.getAtoms().size()) {
						throw new AssertionError("Error in RMSD calculation (using automorphisms) between molecule: " + m1.getName() + " and " + m2.getName() + ". Number of atoms do not match!");
					}
					Vector3 pos = a.getPosition();
					Vector3 pos2 = m2.getAtoms().get(nn).getPosition();
					rmsd += (pos.x() - pos2.x()) * (pos.x() - pos2.x());
					rmsd += (pos.y() - pos2.y()) * (pos.y() - pos2.y());
					rmsd += (pos.z() - pos2.z()) * (pos.z() - pos2.z());
				}
			}
			rmsd /= i;
			rmsd = Math.sqrt(rmsd);
			if (rmsd < bestRmsd) {
				bestRmsd = rmsd;
			}
		}
		return bestRmsd;
	}

	/**
	 * Extra atoms on the longer molecule are allowed only if not heavy, so m1 [C, O, H] matches m2
	 * [C, O], while [C, N] fails at the second index.
	 */
	public static boolean isCompatible(Molecule m1, Molecule m2) {
		boolean compatible = true;
		int m1AtomCount = m1.getAtoms().size();
		int m2AtomCount = m2.getAtoms().size();
		int largest = m1AtomCount > m2AtomCount ? m1AtomCount : m2AtomCount;
		for (int i = 0; i < largest; i++) {
			if (i >= m2AtomCount) {
				if (m1.getAtoms().get(i).getElement().isHeavy()) {
					compatible = false;
					break;
				}
			}
			else if (i >= m1AtomCount) {
				if (m2.getAtoms().get(i).getElement().isHeavy()) {
					compatible = false;
					break;
				}
			}
			else if (!m1.getAtoms().get(i).getElement().equals(m2.getAtoms().get(i).getElement())) {
				compatible = false;
				break;
			}
		}
		return compatible;
	}

	public enum RmsdType {
		USING_ATOM_IDS, USING_AUTOMORPHISMS
	}
}
