/*
 * Builds a UniformGrid of molecule atoms for interaction lookups, and can leave hydrogens out.
 */
package com.zalvevio.api.structure.base.utils;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;
import com.zalvevio.api.structure.base.math.BoundingBox;

import java.util.List;

/**
 * Utility class for calculating uniform grids for interaction calculations
 */
public final class InteractionGridUtils {
	private InteractionGridUtils() {
	}

	/**
	 * NO_HYDROGENS keeps only heavy atoms. INCLUDE_HYDROGENS inherits the default, which accepts
	 * every atom.
	 */
	public enum HydrogenFilter {
		NO_HYDROGENS {
			@Override
			public boolean matches(Atom a) {
				return a.isHeavy();
			}
		},
		INCLUDE_HYDROGENS;

		public boolean matches(Atom a) {
			return true;
		}
	}

	public static UniformGrid<MoleculeAtom> calculateGrid(List<MoleculeAtom> atoms) {
		return calculateGrid(atoms, HydrogenFilter.NO_HYDROGENS);
	}

	public static UniformGrid<MoleculeAtom> calculateGrid(List<MoleculeAtom> atoms, HydrogenFilter hydrogenFilter) {
		// Both passes use the same filter. The first pass sizes the bounding box and the second
		// inserts the atoms, so every added position lies inside the box the grid was built on.
		BoundingBox bb = new BoundingBox();
		for (MoleculeAtom a : atoms) {
			if (hydrogenFilter.matches(a.getAtom())) {
				bb.expandBoundingBox(a.getAtom().getPosition());
			}
		}
		UniformGrid<MoleculeAtom> ug = new UniformGrid<MoleculeAtom>(bb, 3.0);
		for (MoleculeAtom a : atoms) {
			if (hydrogenFilter.matches(a.getAtom())) {
				ug.add(a, a.getAtom().getPosition());
			}
		}
		return ug;
	}
}
