package com.zalvevio.api.structure.base.datatypes.events;

import com.zalvevio.api.structure.base.datatypes.Molecule;

/**
 * Event signaling that the hybridization in a {@link Molecule} has been changed.
 */
public class HybridizationChangedEvent extends MoleculeChangedEvent {
    private static final long serialVersionUID = 1;

	/**
	 * Creates a new event
	 * @param source the affected {@link Molecule}
	 */
	public HybridizationChangedEvent(Molecule source) {
		// Reported as a general atom/bond change, so listeners can tell it apart only by this
		// subclass.
		super(source, ChangeType.ATOMS_OR_BONDS_CHANGED);
	}

}
