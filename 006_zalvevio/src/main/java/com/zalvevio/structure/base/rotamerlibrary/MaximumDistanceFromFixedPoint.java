package com.zalvevio.structure.base.rotamerlibrary;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.ResidueType;

import java.util.HashMap;
import java.util.Map;

/**
 * A static utility for getting the maximum distance between CBeta and any atom on any rotamer for that residue.
 * This is faster than recalculating every time and is also thread-safe.
 */
final class MaximumDistanceFromFixedPoint {

	/**
	 * Filled only by the static initializer and read-only afterwards, so lookups from several
	 * threads need no locking as long as nothing writes to it later.
	 */
	static private Map<ResidueTypeAtomTypePair,Double> maximumDistanceFromFixedPoint = new HashMap<ResidueTypeAtomTypePair,Double>();
	
	// load up the maximum distance that we care about for each type (atom, residue) combination !
	static {
		// Every rotamer's atoms are measured from the CBeta of the first rotamer in the library,
		// so all rotamers must share that coordinate frame. An empty library makes get(0) throw
		// during class initialization.
		Rotamer first_rotamer = RotamerLibrary.getRotamerPotentials().get(0).getRotamer();
		Atom cbeta= first_rotamer.getAtoms().get(Rotamer.getCBetaIndex());
		for (RotamerPotential rp : RotamerLibrary.getRotamerPotentials()) {
			Rotamer rotamer = rp.getRotamer();
			ResidueType res_type = rotamer.getResidueType();
			for (int i=0;i<rotamer.getAtoms().size();i++) {
				Atom a = rotamer.getAtoms().get(i);
				Double distance = null;
				// Atoms before the first rotameric index do not move between rotamers, so their
				// distance is recorded as 0.
				if (i<Rotamer.firstRotamericAtomIndex()) {
					distance=0.0;
				} else {
					distance = a.getPosition().subtractBy(cbeta.getPosition()).length();
				}
				// Names are stored trimmed, so callers must pass trimmed atom names to
				// getMaximumDistanceFromFixedPoint.
				ResidueTypeAtomTypePair rtatp = new ResidueTypeAtomTypePair(a.getAtomName().trim(),res_type);
				// Keeps the largest distance seen for this atom name over all rotamers of the
				// residue type.
				if (maximumDistanceFromFixedPoint.get(rtatp)==null || distance>maximumDistanceFromFixedPoint.get(rtatp)) {
					maximumDistanceFromFixedPoint.put(rtatp,distance);
				}
			}
		}
		// glycine and alanine have no rotamers, so their fixed atoms are added here
		for (int i=0;i<Rotamer.firstRotamericAtomIndex();i++) {
			Atom a = first_rotamer.getAtoms().get(i);
			maximumDistanceFromFixedPoint.put(new ResidueTypeAtomTypePair(a.getAtomName().trim(),ResidueType.ALA),0.0);
			maximumDistanceFromFixedPoint.put(new ResidueTypeAtomTypePair(a.getAtomName().trim(),ResidueType.GLY),0.0);
		}
		// CB is added for alanine only; glycine gets just the fixed atoms from the loop above.
		maximumDistanceFromFixedPoint.put(new ResidueTypeAtomTypePair("CB",ResidueType.ALA),0.0);
	}
	
	private MaximumDistanceFromFixedPoint() {
		// a static method library
	}
	
	/**
	 * Gets the maximum distance from CBeta for any rotamer for this residue.
	 * @param atom_type the name of the atom
	 * @param residueType the residue atom type for this residue we want the maximum distance for
	 * @return the maximum distance for this atom in this residue, null if no maximum has been found
	 */
	static Double getMaximumDistanceFromFixedPoint(String atom_type,ResidueType residueType) {
		// Returns null for any atom/residue pair never stored, including untrimmed names.
		return maximumDistanceFromFixedPoint.get(new ResidueTypeAtomTypePair(atom_type,residueType));
	}
	
	/**
	 * A private, static, class for storing an Atom type and residue type pair so that it can be a key of a map
	 */
	private static class ResidueTypeAtomTypePair {
		
		String atomType;
		ResidueType residueType;
		
		public ResidueTypeAtomTypePair(String string, ResidueType residueType) {
			this.atomType=string;
			this.residueType=residueType;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "ResidueTypeAtomTypePair [atomType=" + atomType
					+ ", residueType=" + residueType + "]";
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((atomType == null) ? 0 : atomType.hashCode());
			result = prime * result
					+ ((residueType == null) ? 0 : residueType.hashCode());
			return result;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ResidueTypeAtomTypePair other = (ResidueTypeAtomTypePair) obj;
			if (atomType == null) {
				if (other.atomType != null)
					return false;
			} else if (!atomType.equals(other.atomType))
				return false;
			// Residue types are compared by identity.
			if (residueType != other.residueType)
				return false;
			return true;
		}
		
	}

}
