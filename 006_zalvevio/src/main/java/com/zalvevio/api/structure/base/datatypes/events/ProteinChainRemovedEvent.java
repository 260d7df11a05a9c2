/*
 * Event for a chain removed from a protein. It reports the same ATOMS_OR_BONDS_CHANGED type as
 * ProteinChainAddedEvent, so a listener that checks only the change type cannot tell removal from
 * addition; the event class tells them apart.
 */
package com.zalvevio.api.structure.base.datatypes.events;

import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.Protein;

public class ProteinChainRemovedEvent extends MoleculeChangedEvent {
	private static final long serialVersionUID = 1L;

	private Protein protein;
	private Chain chain;

	public ProteinChainRemovedEvent(Protein protein, Chain chain) {
		super(protein, MoleculeChangedEvent.ChangeType.ATOMS_OR_BONDS_CHANGED);
		this.protein = protein;
		this.chain = chain;
	}

	public Protein getProtein() {
		return protein;
	}

	public Chain getChain() {
		return chain;
	}
}
