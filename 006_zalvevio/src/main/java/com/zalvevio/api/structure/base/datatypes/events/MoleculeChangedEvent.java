package com.zalvevio.api.structure.base.datatypes.events;

import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;

/**
 * A superclass for {@link Molecule} related events.
 *
 */
public class MoleculeChangedEvent extends ProjectItemChangedEvent {
    private static final long serialVersionUID = 1;

	private ChangeType changeType;
	/**
	 * The same object as the EventObject source, kept with its Molecule type so getters need no
	 * cast.
	 */
	private Molecule molecule;

    public enum ChangeType {
        ATOMS_OR_BONDS_CHANGED, METADATA_CHANGED, MAJOR_PARTS_CHANGED
    }

    /**
	 * Creates a new changed-event for a specific {@link Molecule}.
	 *
	 * @param source
	 *            the {@link Molecule} with the change
     * @param changeType
     *            the {@link ChangeType} of the event
     */
    public MoleculeChangedEvent(Molecule source, ChangeType changeType) {
		super(source);
		this.changeType = changeType;
		this.molecule = source;
	}

    /**
     * The molecule affected by this event.
     *
     * @return the affected {@link Molecule}.
     */
    public Molecule getMolecule() {
		return molecule;
	}

    /**
     * Answers the type of the change.
     *
     * @return the change type
     */
    public ChangeType getChangeType() {
		return changeType;
	}
	
	/**
	 * For every molecule event, including subclasses that do not override this, the molecule
	 * itself is the project item.
	 */
	@Override
	public ProjectItem getProjectItem() {
		return molecule;
	}

}
