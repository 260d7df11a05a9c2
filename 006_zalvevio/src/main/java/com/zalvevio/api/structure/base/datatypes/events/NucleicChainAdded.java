/*
 * Event for a chain added to a nucleic acid. The constructor hands the nucleic acid to the
 * superclass as the changed molecule, with change type ATOMS_OR_BONDS_CHANGED. It also keeps both
 * constructor arguments so the getters return them unchanged.
 */
package com.zalvevio.api.structure.base.datatypes.events;

import com.zalvevio.api.structure.base.datatypes.NucleicAcid;
import com.zalvevio.api.structure.base.datatypes.NucleicChain;

public class NucleicChainAdded extends MoleculeChangedEvent {

	private static final long serialVersionUID = 1L;

	private NucleicAcid nucleicAcid;
	private NucleicChain nucleicChain;

	public NucleicChainAdded(final NucleicAcid nucleicAcid, final NucleicChain nucleicChain) {
		super(nucleicAcid, MoleculeChangedEvent.ChangeType.ATOMS_OR_BONDS_CHANGED);
		this.nucleicAcid = nucleicAcid;
		this.nucleicChain = nucleicChain;
	}

	public NucleicAcid getNucleicAcid() {
		return this.nucleicAcid;
	}

	public NucleicChain getNucleicChain() {
		return this.nucleicChain;
	}
}
