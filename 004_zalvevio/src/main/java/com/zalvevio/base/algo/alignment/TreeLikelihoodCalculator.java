/*
 * Scores alignment columns on a phylogenetic tree. setAlignment maps each sequence id to its row,
 * and buildStates turns the chosen columns into one initial state per tree node. A
 * TreeStateCalculator built from the given propagators, joiner and terminator then scores or
 * updates those states. setTree and setAlignment must both run before buildStates, computeScore or
 * updateAll, because these read the tree and the id map.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.algo.alignment.PositionInitiator;
import com.zalvevio.api.base.algo.alignment.Propagator;
import com.zalvevio.api.base.algo.alignment.State;
import com.zalvevio.api.base.algo.alignment.Terminator;
import com.zalvevio.api.base.algo.alignment.emodel.calc.TreeCalculator;
import com.zalvevio.api.base.algo.alignment.emodel.rate.Joiner;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.util.HashMap;
import java.util.Map;

public class TreeLikelihoodCalculator {

	private PhyloTree tree;
	private Alignment alignment;
    private Map<String, Integer> sequenceIndexByName;

	private PositionInitiator positionInitiator;
	private Propagator[] propagators;
	private Joiner joiner;
	private Terminator terminator;
	private TreeCalculator calculator;

	public TreeLikelihoodCalculator(PositionInitiator initiator, Propagator[] propagators, Joiner joiner, Terminator terminator) {
		this.positionInitiator = initiator;
		this.propagators = propagators;
		this.joiner = joiner;
		this.terminator = terminator;
		this.calculator = new TreeStateCalculator(propagators, joiner, terminator);
	}

	public void setTree(PhyloTree phyloTree) {
		calculator.setTree(phyloTree);
		// Seeds the calculator with states built from a fixed one-element array as soon as the
		// tree is set.
		calculator.fillStates(positionInitiator.initiate(new byte[]{-1}));
		tree = phyloTree;
	}

	public void setAlignment(Alignment alignment) {
		this.alignment = alignment;
		// If two sequences share an id, the later row wins the map entry.
		sequenceIndexByName = new HashMap<String, Integer>(alignment.getSequenceCount());
		for (int i = 0; i < alignment.getSequenceCount(); i++) {
			sequenceIndexByName.put(alignment.getSequence(i).getId(),i);
		}
	}

	public double computeScore(int[] cols) throws PersistenceException {
		return calculator.score(buildStates(cols));
	}

	public State[] buildStates(int[] cols) throws PersistenceException {
		int len = cols.length;
		int nodes = tree.getNodeCount();
		State[] states = new State[nodes];
		byte[] seq = new byte[len];
		for (int n = 0; n < nodes; n++) {
			PhyloNode node = tree.getNode(n);
			// Nodes are matched to sequences by name, and a node with no matching sequence gets a
			// null state.
			Integer seqPos = sequenceIndexByName.get(node.getSeqName());
			if (seqPos == null) {
				states[n] = null;
			} else {
				Sequence  ss = alignment.getSequence(seqPos);
				// The same byte buffer is refilled for each node: seq[p] is the symbol at the
				// position this sequence has in alignment column cols[p]. For example, cols {4, 7}
				// give this row's symbols in columns 4 and 7.
				for (int p = 0; p < len; p++) {
					seq[p] = ss.getSymbolIndexAt(alignment.getSequencePositions(cols[p])[seqPos]);
				}
				states[n] = positionInitiator.initiate(seq);
			}
		}
		return states;
	}

	public void updateAll(int[] cols) throws PersistenceException {
		calculator.calcAll(buildStates(cols));
	}

	public double[] getDistribution(int n) throws PersistenceException  {
		State downState = calculator.getBottomDownState(n);
		State upState = calculator.getBottomUpState(n);
		State joinedState = joiner.join(downState, upState);
		return terminator.distribution(joinedState);
	}

	public double[][] getSimultaneousDistribution(int n) throws PersistenceException {
		State a = calculator.getBottomDownState(n);
		State b = calculator.getTopUpState(n);
		// Node index n also selects the propagator from the array given to the constructor.
		return terminator.simultaneusDistribution(a, b, propagators[n], joiner);
	}


}
