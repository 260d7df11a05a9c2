/*
 * Scores chosen alignment columns on a phylogenetic tree by turning them into per-node states and
 * passing those to a TreeCalculatorImpl. setAlignment maps each sequence id to its row, and
 * setTree installs the tree and the initial states; both must run before getStates, score or
 * calcAll. getStates finds each node's sequence by name and asks the initiator for a state built
 * from its symbols at the given columns. The distribution methods combine node states held by
 * treeCalc through the joiner and the terminator.
 */
package com.zalvevio.base.algo.alignment.emodel.treecalc;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.base.algo.alignment.PositionInitiator;
import com.zalvevio.api.clc.base.algo.alignment.Propagator;
import com.zalvevio.api.clc.base.algo.alignment.State;
import com.zalvevio.api.clc.base.algo.alignment.Terminator;
import com.zalvevio.api.clc.base.algo.alignment.emodel.calc.TreeCalculator;
import com.zalvevio.api.clc.base.algo.alignment.emodel.rate.Joiner;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.util.HashMap;
import java.util.Map;

public class TreeAlignmentPositionCalculator {
    private PhyloTree tree;
    private Alignment alignment;
    private Map<String, Integer> idToIndex;
    private PositionInitiator initiator;
    private Propagator[] propagators;
    private Joiner joiner;
    private Terminator terminator;
    private TreeCalculator treeCalc;

    /**
     * Create a TreeAlignmentPositionCalculator.
     *
     * @param initiator   the PositionInitiator
     * @param propagators the Propagators
     * @param joiner      the Joiner
     * @param terminator  the Terminator
     */
    public TreeAlignmentPositionCalculator(PositionInitiator initiator, Propagator[] propagators, Joiner joiner, Terminator terminator) {
        this.initiator = initiator;
        this.propagators = propagators;
        this.joiner = joiner;
        this.terminator = terminator;
        // The same propagators, joiner and terminator are also kept in fields for the distribution
        // methods.
        treeCalc = new TreeCalculatorImpl(propagators, joiner, terminator);
    }

    public void setTree(PhyloTree tree) {
        treeCalc.setTree(tree);
        // Before any columns are given, node states are filled from what the initiator returns for
        // the single symbol -1.
        treeCalc.fillStates(initiator.initiate(new byte[]{-1}));
        this.tree = tree;
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
        // If two sequences share an id, the later row replaces the earlier one in the map.
        idToIndex = new HashMap<String, Integer>(alignment.getSequenceCount());
        for (int i = 0; i < alignment.getSequenceCount(); i++) {
            idToIndex.put(alignment.getSequence(i).getId(), i);
        }
    }

    public double score(int[] positions) throws PersistenceException {
        return treeCalc.score(getStates(positions));
    }

    public State[] getStates(int[] positions) throws PersistenceException {
        int len = positions.length;
        int numNodes = tree.getNodeCount();

        State[] states = new State[numNodes];
        // One symbol buffer is allocated and refilled for each matched node before initiate is
        // called.
        byte[] symbols = new byte[len];

        for (int i = 0; i < numNodes; i++) {
            PhyloNode node = tree.getNode(i);
            Integer seqNo = idToIndex.get(node.getSeqName());
            // A node whose name matches no sequence id gets a null state.
            if (seqNo == null) {
                states[i] = null;
            } else {
                Sequence seq = alignment.getSequence(seqNo);
                for (int j = 0; j < len; j++) {
                    // getSequencePositions gives the position of each sequence at column
                    // positions[j], and index[seqNo] picks this sequence's position to read its
                    // symbol.
                    int[] index = alignment.getSequencePositions(positions[j]);
                    symbols[j] = seq.getSymbolIndexAt(index[seqNo]);
                }
                states[i] = initiator.initiate(symbols);
            }
        }
        return states;
    }

    public void calcAll(int[] positions) throws PersistenceException {
        treeCalc.calcAll(getStates(positions));
    }


    public double[] getNodeDistrubtion(int id) throws PersistenceException {
        State down = treeCalc.getBottomDownState(id);
        State up = treeCalc.getBottomUpState(id);
        // Joins the node's bottom-down and bottom-up states and has the terminator turn the joined
        // state into a distribution.
        return terminator.distribution(joiner.join(down, up));
    }

    public double[][] getSimNodeDistrubtion(int id) throws PersistenceException {
        State down = treeCalc.getBottomDownState(id);
        State up = treeCalc.getTopUpState(id);
        // The propagator is looked up by node id, so propagators needs an entry for each node id
        // passed here.
        return terminator.simultaneusDistribution(down, up, propagators[id], joiner);

    }
}
