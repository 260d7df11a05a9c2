package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.api.base.algo.alignment.Propagator;
import com.zalvevio.api.base.algo.alignment.State;
import com.zalvevio.api.base.algo.alignment.Terminator;
import com.zalvevio.api.base.algo.alignment.emodel.rate.Joiner;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.base.algo.alignment.AlignmentState;
import com.zalvevio.base.algo.alignment.TreeStateCalculator;

/**
 * The {@code TreeAligner} class aligns a set of sequences using a phylogenetic tree
 * and a StateFactory to align or create new states.
 */

public class TreeAligner extends AbstractProgressMeasurable {

	/**
	 * Creates new TreeAligner with the specified values
	 * 
	 * @param sf
	 *            a statefactory
	 * @param prop
	 *            an array of propagators for use with the stateCalculator
	 * @param j
	 *            a joiner for use with the stateCalculator
	 * @param t
	 *            a terminator for use with the stateCalculator
	 * @param nThreads
	 *            number of threads
	 */
	public TreeAligner(
			StateFactory sf,
			Propagator[] prop, Joiner j, Terminator t, int nThreads) {
		this.stateFactory = sf;
		// All state calculation is delegated to the TreeStateCalculator, built from the given
		// propagators, joiner and terminator.
		scorer = new TreeStateCalculator(prop,j,t);	
		scorer.setThreadCount(nThreads);
		scorer.setDeleteUsedStates(true);
	}

	/**
	 * Sets the tree which will be used to return the final alignment. Also "fills" the tree states (calculates needed states).
	 * 
	 * @param tree
	 *           phylogenetic tree
	 */
	public void setTree(PhyloTree tree) {
		scorer.setTree(tree);
		// The tree's states are filled using an empty state, which wraps a null alignment.
		scorer.fillStates(stateFactory.toState(null));
		this.tree = tree;
	}

	/**
	 * Makes an alignment based on a list of sequences or alignments. 
	 * 
	 * @param objects
	 *            an array of sequences or alignments
	 * @return an alignment of the given objects (or {@code null} if aborted).
	 */
	public Alignment align(Object[] objects) {
		// setTree must have been called first. Each node whose name is neither null nor empty must
		// hold an integer index into objects; for example "2" selects objects[2]. A non-numeric
		// name throws NumberFormatException and an index out of range throws
		// ArrayIndexOutOfBoundsException. Nodes without a name keep a null state.
		int nodeCount = tree.getNodeCount();
		State[] states = new State[nodeCount];
		for (int i=0; i<nodeCount; i++) {
			String name = tree.getNode(i).getSeqName();
			if (name != null && !name.equals("")) {
				int seqNumber = Integer.parseInt(name);
				states[i] = stateFactory.toState(objects[seqNumber]);
			}
		}
		scorer.setActivity(progressMeasurer);
		scorer.score(states);

		// If a stop was requested, null is returned instead of the root alignment.
		if (shouldStop()) {
			return null;
		}
		
		AlignmentState rootState = (AlignmentState) scorer.getRootState();
		return rootState.getAlignment();
	}
	
		
	private TreeStateCalculator scorer;
	private StateFactory stateFactory;
	private PhyloTree tree;
}
