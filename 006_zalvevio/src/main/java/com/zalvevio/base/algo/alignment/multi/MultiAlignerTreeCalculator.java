/*
 * Builds a multiple alignment by running a TreeCalculatorImpl up a guide tree: leaves whose name
 * is an index get that input object as their state, the joiner merges child states at each inner
 * node, and the root state holds the result. setTree must be called before align, because it sizes
 * and fills the calculator's states and records the tree.
 */
package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.clc.base.algo.alignment.Propagator;
import com.zalvevio.api.clc.base.algo.alignment.State;
import com.zalvevio.api.clc.base.algo.alignment.Terminator;
import com.zalvevio.api.clc.base.algo.alignment.emodel.rate.Joiner;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.base.algo.alignment.emodel.sumpair.AlignmentState;
import com.zalvevio.base.algo.alignment.emodel.treecalc.TreeCalculatorImpl;

public class MultiAlignerTreeCalculator extends AbstractProgressMeasurable{
    private PhyloTree tree;  
    private MultiAlignerInitiator initiator;
    private TreeCalculatorImpl treeCalc;
    
    public MultiAlignerTreeCalculator(MultiAlignerInitiator initiator, Propagator[] propagators, Joiner joiner, Terminator terminator, int threads){
        this.initiator = initiator;
        treeCalc = new TreeCalculatorImpl(propagators, joiner, terminator);    
        treeCalc.setThreadCount(threads);
        // States are dropped once used, keeping memory low; only the root's top state is read
        // afterwards.
        treeCalc.setDeleteUsedStates(true);
    }
    
    public void setTree(PhyloTree tree){
        treeCalc.setTree(tree);
        // Every slot starts as a state without an alignment, later overwritten through setTo.
        treeCalc.fillStates(initiator.initiate(null));
        this.tree = tree;    
    }

    public Alignment align(Object[] seqs){
        int numNodes = tree.getNodeCount();    
        State[] states = new State[numNodes];
    
        for(int i=0; i<numNodes; i++){
            String name = tree.getNode(i).getSeqName();
            // A name must be a decimal index into seqs, e.g. "2" uses seqs[2], or parseInt throws;
            // unnamed nodes keep a null state.
            if(name == null || name.equals("")) continue;
            int objectNum = Integer.parseInt(name);
            states[i] = initiator.initiate(seqs[objectNum]);
        }     
        treeCalc.setActivity(progressMeasurer);
        treeCalc.score(states);
        if(shouldStop()) return null;
        return ((AlignmentState)treeCalc.getRootState()).getAlignment();
    } 
            
}
