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

/**
 * A class that generates states from an alignment and a tree
 * in order to calculate the marginal likelihood of the alignment
 */
public class LikelihoodCalculator {

    private PhyloTree tree;
    private Alignment alignment;
    private Map<String, Integer> seqIndexByName;


    private PositionInitiator initiator;
    private Propagator[] propagators;
    private Joiner joiner;
    private Terminator terminator;
    private TreeCalculator treeCalculator;

    /**
     * Construct a calculator for calculating score and statistics given the behavior in initialization,
     * propagation and joining
     *
     * @param initiator initializing behavior
     * @param propagators  propagation behavior (for each node)
     * @param joiner composite behavior
     * @param terminator terminating behavior
     */
    public LikelihoodCalculator(PositionInitiator initiator, Propagator[] propagators, Joiner joiner,
                                Terminator terminator) {
        this.initiator = initiator;
        this.propagators = propagators;
        this.joiner = joiner;
        this.terminator = terminator;

        treeCalculator = new ParallelTreeCalculator(propagators, joiner, terminator);
    }

    /**
     * Set the tree to use. This also fills all states with the initial state of an empty position.
     *
     * @param tree  the tree to use
     */
    public void setTree(PhyloTree tree) {
        treeCalculator.setTree(tree);
        // Every node starts with the state made from a single residue index of -1, the empty
        // position. The tree must be set on treeCalculator before states can be filled.
        treeCalculator.fillStates(initiator.initiate(new byte[] {-1}));
        this.tree = tree;
    }

    /**
     * Set the alignment and index its sequences by id. The states are not recalculated.
     *
     * @param alignment alignment to use
     */
    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
        // Sequence ids act as map keys. If ids repeat, the later sequence's index replaces the
        // earlier one.
        this.seqIndexByName = new HashMap<String, Integer>(alignment.getSequenceCount());
        for (int s = 0; s < alignment.getSequenceCount(); s++) {
            seqIndexByName.put(alignment.getSequence(s).getId(), s);
        }
    }

    /**
     * Calculate the marginal log likelihood of a given alignment slice
     *
     * @param positions positions in the alignment
     * @return the score of the slice
     * @throws PersistenceException if we can't access disk data
     */
    public double score(int[] positions) throws PersistenceException {
        return treeCalculator.score(buildStates(positions));
    }

    /**
     * Returns one state per tree node, indexed like the tree nodes. A node whose sequence name is
     * not an id in the alignment gets null. setTree and setAlignment must both have been called
     * first.
     */
    public State[] buildStates(int[] positions) throws PersistenceException {
        int colCount = positions.length;
        int stateCount = tree.getNodeCount();
        State[] states = new State[stateCount];
        // One byte array is refilled and passed to the initiator for every node that has a
        // sequence.
        byte[] resiues = new byte[colCount];
        for (int s = 0; s < stateCount; s++) { // only build states for nodes with a sequence in the alignment
            PhyloNode node = tree.getNode(s);
            Integer seq1Index = seqIndexByName.get(node.getSeqName());
            if (seq1Index == null) {
                states[s] = null;
            } else {
                Sequence sequence = alignment.getSequence(seq1Index);
                for (int posIdx = 0; posIdx < colCount; posIdx++) {
                    // Each entry of positions is an alignment column. getSequencePositions maps it
                    // to a position in each sequence, and seq1Index picks this node's sequence.
                    resiues[posIdx] = sequence.getSymbolIndexAt(
                            alignment.getSequencePositions(positions[posIdx])[seq1Index]);
                }
                states[s] = initiator.initiate(resiues);
            }
        }
        return states;
    }

    public void updateStates(int[] positions) throws PersistenceException {
        treeCalculator.calcAll(buildStates(positions));
    }

    /**
     * Calculate the state distribution at a node
     *
     * @param node node to infer distribution about
     * @return the distribution of the node
     * @throws PersistenceException if we can't access disk data
     */
    public double[] nodeDistribution(int node) throws PersistenceException {
        State down = treeCalculator.getBottomDownState(node);
        State up = treeCalculator.getBottomUpState(node);
        // The node distribution comes from joining the state below the node with the state above
        // it.
        return terminator.distribution(joiner.join(down, up));
    }

    /**
     * Calculate the simultaneous state distribution at a node and its parent
     *
     * @param node node to infer distribution about
     * @return the simultaneous distribution
     * @throws PersistenceException if we can't access disk data
     */
    public double[][] pairDistribution(int node) throws PersistenceException {
        State down = treeCalculator.getBottomDownState(node);
        State up = treeCalculator.getTopUpState(node);
        // Propagators are indexed by node number, so the array must line up with the tree's node
        // order.
        return terminator.simultaneusDistribution(down, up, propagators[node], joiner);
    }

}
