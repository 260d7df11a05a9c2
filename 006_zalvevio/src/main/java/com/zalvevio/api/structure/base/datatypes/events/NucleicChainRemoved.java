package com.zalvevio.api.structure.base.datatypes.events;

import com.zalvevio.api.structure.base.datatypes.NucleicAcid;
import com.zalvevio.api.structure.base.datatypes.NucleicChain;

/**
 * Event signaling that a nucleic chain is removed from a {@link NucleicAcid} molecule.
 *
 * Listeners should check whether it is the specific nucleic acid molecule that they are interested in.
 */
public class NucleicChainRemoved extends MoleculeChangedEvent {
    private static final long serialVersionUID = 1;

	private NucleicAcid nucleicAcid;
	private NucleicChain nucleicChain;
	
	/**
     * Create a new event
	 * 
	 * @param na
	 *           the {@link NucleicAcid} from which the chain is removed.
	 * @param nc
	 *           the nucleic acid chain about to be removed from the molecule
	 *           
	 */
	public NucleicChainRemoved(NucleicAcid na, NucleicChain nc) {
		// The nucleic acid also becomes the event source and generic molecule; nucleicAcid keeps
		// the narrower type for listeners.
		super(na, ChangeType.ATOMS_OR_BONDS_CHANGED);
		this.nucleicAcid = na;
		this.nucleicChain = nc;
	}
	
	
	/**
	 * Answers the nucleic acid molecule that loses a chain
	 * @return the nucleic acid molecule that loses a chain
	 */
	public NucleicAcid getNucleicAcid() {
		// Events are not filtered per molecule, so listeners compare this with the molecule they
		// watch.
		return nucleicAcid;
	}
	
	/**
	 * Answers the {@link NucleicChain} being removed.
	 * @return the nucleic chain being about to get removed
	 */
	public NucleicChain getNucleicChain() {
		return nucleicChain;
	}
}
