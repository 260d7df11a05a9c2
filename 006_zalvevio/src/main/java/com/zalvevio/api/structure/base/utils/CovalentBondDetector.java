/*
 * Detects single covalent bonds between atoms of a list by comparing their distance with the sum
 * of covalent radii plus a fixed tolerance. The constructor picks a proximity search by list size
 * and loads it with the atoms' positions, which getBonds then queries per atom.
 */
package com.zalvevio.api.structure.base.utils;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.math.Vector3;

import java.util.ArrayList;
import java.util.List;

public final class CovalentBondDetector {
	private List<Atom> atoms;
	private ProximitySearch<Atom> searcher;

	public CovalentBondDetector(List<Atom> list) {
		this.atoms = list;
		if (list.size() < 20) {
			searcher = new NaiveProximitySearch<>();
		} else {
			searcher = new UniformGridProximitySearch<>(4.0);
		}

		List<Vector3> positions = new ArrayList<>(list.size());
		for (Atom a : list) {
			positions.add(a.getPosition());
		}
		searcher.setPositions(positions, list);
	}

	public List<Bond> getBonds() {
		final double magicThreshold = 0.2;

		List<Bond> bonds = new ArrayList<>();
		for (Atom a : atoms) {
			double aVdW = a.getElement().getCovalentRadius();
			// Widens the search so that a neighbour's covalent radius and the tolerance still fall
			// inside it.
			double radius = aVdW + 2; // margin for the neighbour's covalent radius
			List<Atom> neighbors = searcher.findApproximate(a.getPosition(), radius);
			for (Atom b : neighbors) {
				// Skipping pairs unless the first index is smaller reports each pair once.
				if (a.getIndex() >= b.getIndex()) { continue; } // visit each pair once
				if (a.isH() && b.isH()) { continue; }

				double bVdW = b.getElement().getCovalentRadius();
				double sqrDist = a.getPosition().subtractBy(b.getPosition()).sqrLength();
				double d = aVdW + bVdW + magicThreshold;

				// Squared distances avoid a square root; radii 0.76 and 0.71 give a cutoff of
				// 1.67, so atoms 1.5 apart bond.
				if (sqrDist < d * d) {
					Bond bond = new Bond(a, b, Bond.BondType.SINGLE);
					bonds.add(bond);
				}
			}
		}
		return bonds;
	}
}
