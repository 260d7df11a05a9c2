/*
 * Decides whether two atoms can form a hydrogen bond, and gives each atom a donor, acceptor, both
 * or nonpolar role. The distance tests accept only pairs strictly between 2.3 and 3.4 angstrom,
 * comparing squared lengths so no square root is needed. The directed test picks the donor side
 * from the roles. When that donor's hydrogens cannot rotate, it also requires one of them to point
 * at the acceptor.
 */
package com.zalvevio.api.structure.base.utils;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType.HydrogenBondType;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;
import com.zalvevio.api.structure.base.math.ReadableVector3;
import com.zalvevio.api.structure.base.math.Vector3;

import java.util.List;

/**
 * Utility class for calculating hydrogen bonds
 */
public final class HydrogenBondUtils {
	public static final double MIN_HBOND_DISTANCE = 2.3; // distance in angstrom
	public static final double MAX_HBOND_DISTANCE = 3.4; // distance in angstrom
	/**
	 * Cosine of 45 degrees, about 0.707. A dot product of two unit vectors above this means the
	 * angle between them is under 45 degrees.
	 */
	private static final double HYDROGEN_DIRECTION_THRESHOLD = Math.cos(Math.toRadians(45));

	private HydrogenBondUtils() {
	}

	public static boolean isNonDirectedHydrogenBondPossible(Atom a, Atom b) {
		final double sqrLength = Vector3.sqrLength(a.getPosition(), b.getPosition());
		return sqrLength < (MAX_HBOND_DISTANCE * MAX_HBOND_DISTANCE) && sqrLength > (MIN_HBOND_DISTANCE * MIN_HBOND_DISTANCE)
				&& a.getHydrogenBondType().mayBondWith(b.getHydrogenBondType());
	}

	public static boolean isDirectedHydrogenBondPossible(MoleculeAtom a, MoleculeAtom b) {
		if (!isNonDirectedHydrogenBondPossible(a.getAtom(), b.getAtom()))
			return false;
		if (a.getAtom().getHydrogenBondType() == HydrogenBondType.BOTH && b.getAtom().getHydrogenBondType() == HydrogenBondType.BOTH) {
			return isPossible(a, b) || isPossible(b, a);
		}
		// When a is an acceptor or b is a donor, b is treated as the donor. A pair where both are
		// BOTH was already handled above by trying either direction.
		if (a.getAtom().getHydrogenBondType() == HydrogenBondType.ACCEPTOR || b.getAtom().getHydrogenBondType() == HydrogenBondType.DONOR) {
			return isPossible(b, a);
		}
		if (b.getAtom().getHydrogenBondType() == HydrogenBondType.ACCEPTOR || a.getAtom().getHydrogenBondType() == HydrogenBondType.DONOR) {
			return isPossible(a, b);
		}
		assert false;
		return true;
	}

	/**
	 * Compares each hydrogen's donor-to-hydrogen direction with its hydrogen-to-acceptor
	 * direction, so a nearly straight donor, hydrogen, acceptor line passes. A fixed donor without
	 * hydrogens returns false.
	 */
	private static boolean isPossible(MoleculeAtom donor, MoleculeAtom acceptor) {
		if (!isDirectionFixed(donor)) {
			return true; // don’t care about direction
		}
		List<Atom> hydrogens = donor.getMolecule().getHydrogenNeighboursCached(donor.getAtom());
		for (Atom h : hydrogens) {
			final Vector3 hydrogenAcceptorDir = acceptor.getAtom().getPosition().subtractBy(h.getPosition()).normalized();
			final Vector3 donorHydrogenDir = h.getPosition().subtractBy(donor.getAtom().getPosition()).normalized();
			double d = ReadableVector3.dot(hydrogenAcceptorDir, donorHydrogenDir);
			if (d > HYDROGEN_DIRECTION_THRESHOLD) {
				return true; // max angle of 45°
			}
		}
		return false;
	}

	/**
	 * @param heavyDonorAtom should be the heavy combined with the hydrogens
	 * @return true if the hydrogen positions are fixed
	 */
	private static boolean isDirectionFixed(MoleculeAtom heavyDonorAtom) {
		// Hydrogens count as fixed for an sp2 donor, for any multiple bond, or for a second
		// heavy-heavy bond. Example: a hydroxyl oxygen with one single bond to carbon returns
		// false, so isPossible accepts any direction.
		if (heavyDonorAtom.getAtom().getHybridization() == BasicAtomType.HybridizationType.SP2) {
			return true;
		}
		List<Bond> bonds = heavyDonorAtom.getMolecule().getBondsCached(heavyDonorAtom.getAtom());

		int heavyNeighbors = 0;
		for (Bond bond : bonds) {
			if (bond.getBondOrder() > 1) {
				return true;
			}

			if (bond.getAtom1().isHeavy() && bond.getAtom2().isHeavy()) {
				if (++heavyNeighbors > 1) {
					return true;
				}
			}
		}

		return false;
	}

	public static boolean isPotentialHydrogenBondPossible(Atom a, Atom b) {
		final double sqrLength = Vector3.sqrLength(a.getPosition(), b.getPosition());
		// Only b must be polar. Unlike the non-directed test, a's role is not checked.
		return sqrLength < (MAX_HBOND_DISTANCE * MAX_HBOND_DISTANCE) && sqrLength > (MIN_HBOND_DISTANCE * MIN_HBOND_DISTANCE)
				&& b.getHydrogenBondType().isPolar();
	}

	public static void setHydrogenBondType(Molecule molecule, Atom a) {
		final int hydrogens = molecule.getHydrogenNeighboursCountCached(a);
		final int heavyNeighbors = molecule.getHeavyNeighboursCountCached(a);

		if (molecule.getAtoms().size() == 1 && a.isO()) {
			// single oxygen -> water
			a.setHydrogenBondType(HydrogenBondType.BOTH);
		} else if (a.isN() && hydrogens > 0 && AtomUtils.getNumberOfLonePairs(molecule, a) == 0) {
			// nitrogen with hydrogens and no lone pairs -> donor
			a.setHydrogenBondType(HydrogenBondType.DONOR);
		} else if (!a.isO() && !a.isN() || hydrogens != 0 || (heavyNeighbors != 1 && heavyNeighbors != 2)) {
			// Branch order matters here because the nitrogen donor rule runs first. An oxygen or
			// nitrogen with hydrogens, such as a hydroxyl oxygen, becomes BOTH. Any other atom
			// reaching this branch becomes NONPOLAR, including an oxygen or nitrogen with no
			// hydrogens and with zero or three or more heavy neighbours.
			if ((a.isO() || a.isN()) && hydrogens > 0) {
				a.setHydrogenBondType(HydrogenBondType.BOTH);
			} else {
				a.setHydrogenBondType(HydrogenBondType.NONPOLAR);
			}
		} else {
			// terminal or in-between oxygen or nitrogen without any hydrogens -> acceptor
			a.setHydrogenBondType(HydrogenBondType.ACCEPTOR);
		}
	}
}
