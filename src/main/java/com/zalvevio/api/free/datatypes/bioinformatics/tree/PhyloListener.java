package com.zalvevio.api.free.datatypes.bioinformatics.tree;

import java.util.EventListener;

/**
 * Listens to the events of a phylogenetic tree and its selection.
 */
public interface PhyloListener extends EventListener {

	/**
	 * Called for each event. compound is true when the event is part of a compound event that was
	 * held back and is now fired part by part.
	 */
	public void eventOccurred(PhyloEvent event, boolean compound);
}
