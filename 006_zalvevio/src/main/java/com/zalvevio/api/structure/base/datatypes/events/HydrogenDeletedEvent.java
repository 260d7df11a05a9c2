package com.zalvevio.api.structure.base.datatypes.events;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Molecule;

/**
 * Event signaling that a hydrogen atom has been deleted from a heavy atom of a {@link Molecule}.
 *
 */
public class HydrogenDeletedEvent extends MoleculeChangedEvent {
    private static final long serialVersionUID = 1;
	
	private Atom heavyParent;
	/**
	 * Kept so listeners can still identify which hydrogen left heavyParent after the deletion.
	 */
	private Atom deletedHydrogen;

    /**
     * Create a new event
     *
     * @param source         the affected {@link Molecule}
     * @param heavyParent    the heavy atom to which this event applies
     * @param deletedHydrogen the deleted hydrogen atom
     */
    public HydrogenDeletedEvent(Molecule source, Atom heavyParent, Atom deletedHydrogen) {
		// The change type matches other structural edits; listeners that need the parent and the
		// removed hydrogen must check for this subclass.
		super(source, ChangeType.ATOMS_OR_BONDS_CHANGED);
        this.heavyParent = heavyParent;
        this.deletedHydrogen = deletedHydrogen;
	}

    /**
     * Answer the heavy parent to which the event applies.
     *
     * @return heavy parent to which the event applies
     */
    public Atom getHeavyParent() {
		return heavyParent;
	}

    /**
     * Answers the hydrogen atom that is deleted.
     *
     * @return hydrogen atom that is deleted
     */
    public Atom getDeletedHydrogen() {
		return deletedHydrogen;
	}

}
