package com.zalvevio.api.structure.base.datatypes.events;

import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;

/**
 * Event signaling that the side chains of a {@link Chain} have changed. The chain is the source of the event.
 */
public class SideChainChangedEvent extends ProjectItemChangedEvent {
    private static final long serialVersionUID = 1;

	/** The changed chain belonging to a molecule */
	private final Chain chain;

	/**
     * Create a new event
	 *
	 * @param source
     *            the molecule source
	 * @param chain
     *            the chain to which this event is relevant
     */
    public SideChainChangedEvent(Molecule source, Chain chain) {
		// The chain, not the molecule argument, becomes the event source, as the class contract
		// states.
		super(chain);
		this.chain = chain;
	}
	
	/**
     * Answers the chain
     *
     * @return the chain
     */
    public Chain getChain() {
		return chain;
	}
	
	@Override
	public ProjectItem getProjectItem() {
		// Returns the same chain as the source, so getProjectItem() and getSource() agree.
		return chain;
	}

}
