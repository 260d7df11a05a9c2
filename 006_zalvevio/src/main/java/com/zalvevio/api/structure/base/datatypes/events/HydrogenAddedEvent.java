package com.zalvevio.api.structure.base.datatypes.events;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Molecule;

/**
 * Event signaling that a hydrogen atom has been added to a heavy atom of a {@link Molecule}.
 */
public class HydrogenAddedEvent extends MoleculeChangedEvent {
    private static final long serialVersionUID = 1;
	/**
	 * Both atoms are stored exactly as passed, without null checks.
	 */
	private Atom heavyParent;
	private Atom newHydrogen;

    /**
     * Create a new event
     *
     * @param source      the affected {@link Molecule}
     * @param heavyParent the heavy atom to which this event applies
     * @param newHydrogen the added hydrogen atom
     */
    public HydrogenAddedEvent(Molecule source, Atom heavyParent, Atom newHydrogen) {
		// The change type matches other structural edits; listeners that need the parent and the
		// added hydrogen must check for this subclass.
		super(source, ChangeType.ATOMS_OR_BONDS_CHANGED);
        this.heavyParent = heavyParent;
        this.newHydrogen = newHydrogen;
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
     * Answers the hydrogen atom that is added.
     *
     * @return hydrogen atom that is added
     */
    public Atom getNewHydrogen() {
		return newHydrogen;
	}

}
