/*
 * Builds a map once, in a static initializer, from trimmed atom name and residue type to the
 * largest distance that atom reaches from a single reference C-beta across all library rotamers,
 * then answers lookups from that map. The reference is the C-beta of the library's first rotamer,
 * so every distance is measured from the same point. Backbone positions, and every backbone atom
 * of alanine and glycine, are fixed at zero.
 */
package com.zalvevio.structure.base.rotamerlibrary;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.ResidueType;

import java.util.HashMap;
import java.util.Map;

/**
 * Largest distance of each atom, per residue type, from the C-beta of the
 * first rotamer in the library.
 */
final class RotamerMaxDistances {

	private static Map<AtomKey, Double> maxDistances;

	static {
		maxDistances = new HashMap<AtomKey, Double>();
		Rotamer serineRotamer = RotamerLibrary.getRotamerPotentials().get(0).getRotamer();
		Atom cBetaSerine = 
				serineRotamer.getAtoms().get(Rotamer.getCBetaIndex());
		/*
		 * All rotamers
		 */
		for (RotamerPotential rotamerPotential : RotamerLibrary.getRotamerPotentials()) {
			final Rotamer rotamer = rotamerPotential.getRotamer();
			final ResidueType residueType = rotamer.getResidueType();
			for (int i = 0; i < rotamer.getAtoms().size(); i++) {
				final Atom atom = rotamer.getAtoms().get(i);
				Double distance;
				// Indices below the first rotameric index include C-beta at index 4, so C-beta
				// gets zero for every residue type.
				if (i < Rotamer.getFirstRotamericIndex())
					distance = 0.0; // Backbone has same max distance
				else
					distance = atom
							.getPosition()
							.subtractBy(cBetaSerine.getPosition())
							.length();
				AtomKey key = new AtomKey(atom.getAtomName().trim(),
						residueType);
				// Keeps the maximum value per key over all rotamers of the same residue type.
				if (maxDistances.get(key) == null)
					maxDistances.put(key, distance);
				else if (distance > maxDistances.get(key))
					maxDistances.put(key, distance);
			}
		}
		/*
		 * Backbone for alanine and glycine
		 */
		for (int i = 0; i < Rotamer.getFirstRotamericIndex(); i++) {
			final Atom atom = serineRotamer.getAtoms().get(i);
			maxDistances.put(
					new AtomKey(atom.getAtomName().trim(), ResidueType.ALA), 0.0);
			maxDistances.put(
					new AtomKey(atom.getAtomName().trim(), ResidueType.GLY), 0.0);
		}
		/*
		 * Cb for Alanine
		 */
		maxDistances.put(new AtomKey("CB", ResidueType.ALA), 0.0);
	}

	/**
	 * Returns null for a pair that was never recorded. The name is matched exactly, so callers
	 * must pass it trimmed, as it was stored.
	 */
	static Double getMaxDistance(String atomType, ResidueType residueType) {
		return maxDistances.get(new AtomKey(atomType, residueType));
	}

	/**
	 * Serves as the map key. hashCode and equals both use the atom name and the residue type, and
	 * equals compares residue types by reference.
	 */
	private static class AtomKey {
		String atomName;
		ResidueType residueType;

		public AtomKey(String atomType, ResidueType residueType) {
			super();
			this.atomName = atomType;
			this.residueType = residueType;
		}

		@Override
		public String toString() {
			return "ResidueTypeAtomTypePair [atomType=" + atomName
					+ ", residueType=" + residueType + "]";
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((atomName == null) ? 0 : atomName.hashCode());
			result = prime * result
					+ ((residueType == null) ? 0 : residueType.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			AtomKey other = (AtomKey) obj;
			if (atomName == null) {
				if (other.atomName != null)
					return false;
			} else if (!atomName.equals(other.atomName))
				return false;
			if (residueType != other.residueType)
				return false;
			return true;
		}
	}
}
