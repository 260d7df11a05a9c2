/*
 * Builds an alignment by walking a phylogenetic tree with a parallel calculator. Leaf states come
 * from referenced sequences or alignments and are joined up to the root, whose alignment is
 * returned. setTree must be called first, because it sets tree and fills the calculator with
 * states that hold no alignment.
 */
package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.api.base.algo.alignment.Propagator;
import com.zalvevio.api.base.algo.alignment.State;
import com.zalvevio.api.base.algo.alignment.Terminator;
import com.zalvevio.api.base.algo.alignment.emodel.rate.Joiner;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.base.algo.alignment.AlignmentState;
import com.zalvevio.base.algo.alignment.ParallelTreeCalculator;

public class TreeAlignmentScorer extends AbstractProgressMeasurable{
 private PhyloTree tree;
 private StateFactory stateFactory;
 private ParallelTreeCalculator scorer;
	
 public TreeAlignmentScorer(StateFactory stateFactory,Propagator[]iPropagators,Joiner iJoiner,Terminator iTerminator,int iThreads){
	 this.stateFactory=stateFactory;
	 scorer=new ParallelTreeCalculator(iPropagators, iJoiner, iTerminator);
	 scorer.setThreadCount(iThreads);	
	 // Lets the calculator drop intermediate states once they are used.
	 scorer.setDeleteUsedStates(true);
 }

 public void setTree(PhyloTree iTree){
	 scorer.setTree(iTree);
	 scorer.fillStates(stateFactory.toState(null));
	 tree=iTree;
 }
 
 public Alignment scoreAlignment(Object[]refs){
	 int nNodes=tree.getNodeCount();
	 State[]ls=new State[nNodes];
	 for(int i=0;i<nNodes;i++){
		 String aSeqName=tree.getNode(i).getSeqName();
		 // Nodes without a sequence name get no starting state. The others parse their name as an
		 // index into refs.
		 if(aSeqName==null || aSeqName.equals("")) continue;
		 int index=Integer.parseInt(aSeqName);
		 ls[i]=stateFactory.toState(refs[index]);
	 }
	 scorer.setProgressMeasurer(progressMeasurer);
	 scorer.score(ls);
	 // Returns null when a stop was requested during scoring, rather than reading the root state.
	 if(shouldStop()) return null;
	 return ((AlignmentState)scorer.getRootState()).getAlignment();
 }
}
