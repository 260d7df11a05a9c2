package com.zalvevio.api.clc.base.algo.alignment.emodel.calc;

import com.zalvevio.api.clc.base.algo.alignment.Propagator;
import com.zalvevio.api.clc.base.algo.alignment.State;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

/**
 * Interface that calculates values for tree
 */
public interface TreeCalculator {

	/**
	 * Set number of threads (if supported)
	 *
	 * @param threadCount   number of threads
	 */
	void setThreadCount(int threadCount);

	/**
	 * The per-node State arrays hold one entry per tree node, as score documents.
	 */
	void setDeleteUsedStates(boolean deleteUsedStates);
	void setTree(PhyloTree t);
	void fillStates(State eQuState);
	Propagator[] getPropagators();

	/**
	 * Score a binary tree given states
	 * @param states array containing top-down states with hidden-probabilities, one for each tree node
	 * @return logarithm of probability of symbols of leaves given distribution model
	 */
	double score(State[] states);

	void calcAll(State[] states);
	void calcUp(State[] states);
	void calcDown(State[] states);
	void recursionDown(PhyloNode phyloNode, State[] states);
	State getRootState();
	/**
	 * Node numbers index the per-node states; getTopDownState reads the top-down state of one
	 * node.
	 */
	State getTopDownState(int nodeNum);
	State getBottomDownState(int nodeNum);
	State getTopUpState(int nodeNum);
	State getBottomUpState(int nodeNum);
	/**
	 * Replaces the propagators that getPropagators returns.
	 */
	void setPropagators(Propagator[] propagators);
}
