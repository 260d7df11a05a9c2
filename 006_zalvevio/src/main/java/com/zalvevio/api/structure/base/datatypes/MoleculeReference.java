/*
 * Interface for an object that points at a Molecule, tests whether it references a given one, and
 * toggles an index-frozen flag.
 */
package com.zalvevio.api.structure.base.datatypes;

public interface MoleculeReference {
	
	public Molecule getMolecule();
	
	public boolean references(Molecule molecule);
	
	public void setIndexFrozen(boolean frozen);
}
