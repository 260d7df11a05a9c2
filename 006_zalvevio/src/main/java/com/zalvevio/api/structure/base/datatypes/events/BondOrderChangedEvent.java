package com.zalvevio.api.structure.base.datatypes.events;

import com.zalvevio.api.structure.base.datatypes.Molecule;

/**
 * Event signaling that a bond order in a {@link Molecule} has been changed.
 */
public class BondOrderChangedEvent extends MoleculeChangedEvent {
    private static final long serialVersionUID = 1;

	/**
	 * Creates a new event
	 * @param source the affected {@link Molecule}
	 */
	public BondOrderChangedEvent(Molecule source) {
		// Bond order edits share the general atom/bond change type with all other structural
		// edits.
		super(source, ChangeType.ATOMS_OR_BONDS_CHANGED);
	}

}
