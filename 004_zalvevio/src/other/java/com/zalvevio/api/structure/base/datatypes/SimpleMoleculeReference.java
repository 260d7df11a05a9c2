package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.SimpleMoleculeReferenceValue;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;

/**
 * A {@link MoleculeReference} that relies solely on the referenced object; no
 * additional state is necessary.
 */
public class SimpleMoleculeReference implements MoleculeReference, Replaceable {
	/**
	 * Stays null after the no-arg constructor until restoreState sets it.
	 */
	private Molecule molecule;

	/**
	 * Constructs a reference directly to the given molecule.
	 */
	public SimpleMoleculeReference( Molecule molecule ) {
		this.molecule = molecule;
	}
	
	/**
	 * De-serialization constructor; the molecule is to be set later.
	 */
	public SimpleMoleculeReference() {
	}

	/**
	 * A direct reference has no index to freeze, so this does nothing.
	 */
	@Override
	public void setIndexFrozen( boolean freeze ) {}

	@Override
	public Molecule getMolecule() {
		return molecule;
	}

	@Override
	public boolean references( Molecule m ) {
		// Compares by identity, not equals. An equal but distinct molecule is not referenced.
		return molecule == m;
	}

	/**
	 * Method invoked after deserialization.
	 *
	 * @param replacement The replacement object deserialized.
	 */
	@Override
	public void restoreState( Object replacement ) throws ObjectStreamException {
        SimpleMoleculeReferenceValue replacer = (SimpleMoleculeReferenceValue) replacement;
        this.molecule = (Molecule) replacer.molecule;
	}

	/**
	 * Method invoked before serialization.
	 * 
	 * @return an object of a class that implements Replaceable
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {
        SimpleMoleculeReferenceValue replacer = new SimpleMoleculeReferenceValue();
        // The molecule is the only state written.
        replacer.molecule = this.molecule;
        return replacer;
	}
}
