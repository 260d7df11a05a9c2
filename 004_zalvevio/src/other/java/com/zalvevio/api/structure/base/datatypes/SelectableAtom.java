/*
 * Wraps an atom with the molecule that holds it and an optional owner, for selection and focus
 * handling. Identity depends only on the atom: equals and hashCode both use it, so two wrappers of
 * the same atom with different molecules or owners are equal. A non-null owner marks the selection
 * as a guest selection.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.math.Vector3;

/**
 * Represents an {@link Atom} that is selected. References back to
 * the molecule containing the atom.
 */
public final class SelectableAtom implements Focusable {
	private final Atom     atom;
	private final Molecule molecule;

	private ClcObject owner;
	
	/**
	 * Atom and molecule are required; owner may be null, which makes the selection a non-guest
	 * one.
	 */
	public SelectableAtom( Atom atom, Molecule molecule, ClcObject owner ) {
		if ( atom == null) {
			throw new IllegalArgumentException( "Atom can not be null." );
		}
		if ( molecule == null) {
			throw new IllegalArgumentException( "Molecule can not be null." );
		}
		this.atom = atom;
		this.molecule = molecule;
		this.owner = owner;
	}
	
	public SelectableAtom( Atom atom, Molecule molecule ) {
		this( atom, molecule, null );
	}

	@Override
	public String getDisplayString() {
		// The molecule formats the atom's text, so a wrapper cannot describe itself without its
		// molecule.
		return molecule.getDisplayString( atom );
	}

	@Override
	public boolean equals(Object obj) {
		try{
		if (!(obj instanceof SelectableAtom)) {
			return false;
		}

		SelectableAtom selectedAtom = (SelectableAtom)obj;

		assert atom != null && selectedAtom.atom != null;
		// Molecule and owner are ignored, matching hashCode, which hashes the atom alone.
		return selectedAtom.atom.equals(atom);
		}catch( IllegalArgumentException ex ) {throw unwrap( ex );}
	}

	@Override
	public int hashCode() {
		return atom.hashCode();
	}

	public boolean isGuestSelection(){
		return owner != null;
	}

	public Molecule getMolecule() {
		return molecule;
	}
	public Atom getAtom() {
		return atom;
	}
	public Vector3 getPosition() {
		return atom.getPosition();
	}
	public ClcObject getOwner() {
		return owner;
	}

	private static IllegalArgumentException unwrap( IllegalArgumentException ex ) {
		return ex;
	}
}
