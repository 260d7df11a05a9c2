/*
 * Builds a state vector for each tree node from chosen alignment columns and scores them on a
 * phylogenetic tree through a TreeScorer. setAlignment maps each sequence id to its row, and
 * setTree hands the tree to the scorer, so both must be called before buildStates, score or
 * updateStates. Tree nodes are matched to sequences by name. A node with no matching sequence gets
 * a null state.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.util.HashMap;
import java.util.Map;

public class AlignmentTreeModel {
	public AlignmentTreeModel(ResidueCalculator calculator,StateOperator[] transform,
		VectorOperator combiner,LikelihoodFunction func) {
		this.residueCalculator = calculator;
		this.transforms = transform;
		this.combiner = combiner;
		this.likelihood = func;
		scorer = new TreeScorer(transform,combiner,func);
		}
	public void setTree(PhyloTree tree) {
		scorer.setTree(tree);
		// Registers as the scorer's gap state the state the calculator derives from a one-element
		// array holding -1.
		scorer.setGapState(residueCalculator.toState(new byte[]{-1}));
		this.tree = tree;
		}
	public void setAlignment(Alignment alignment) {
		this.alignment = alignment;
		// If two sequences share an id, the later row wins.
		sequenceIndex = new HashMap<String, Integer>(alignment.getSequenceCount());
		for (int i=0;i<alignment.getSequenceCount();i++) {
			sequenceIndex.put(alignment.getSequence(i).getId(),i);
			}
		}
	
	public double score(int[] columns) throws PersistenceException {
		Vector[] states = buildStates(columns);
		double q = scorer.logLikelihood(states);
		return q;
		}
	
	public Vector[] buildStates(int[] columns) throws PersistenceException {
		int positionCount = columns.length;
		int nodeCount = tree.getNodeCount();
		Vector[] states = new Vector[nodeCount];
		
		// One buffer is refilled for each node, so toState reads it for a node before the next
		// node overwrites it.
		byte[] buffer = new byte[positionCount];
		for (int i=0;i<nodeCount;i++) {
			PhyloNode node = tree.getNode(i);
			Integer seqIndex = sequenceIndex.get(node.getSeqName());
			// Node names missing from the alignment, for instance unnamed internal nodes, leave
			// that node's state null.
			if (seqIndex == null) {
				states[i] = null;
			} else {
				Sequence sequence = alignment.getSequence(seqIndex);
				for (int pos=0;pos<positionCount;pos++) {
					int col = columns[pos];
					// Translates the alignment column into this sequence's own position, so
					// position pos of the buffer holds the symbol found at column columns[pos].
					int seqPos = alignment.getSequencePositions(col)[seqIndex];
					buffer[pos] = sequence.getSymbolIndexAt(seqPos);
					}
				// compute our own state based on an array of base states
				states[i] = residueCalculator.toState(buffer);
				}
			}
		return states;
		}
	
	public void updateStates(int[] columnsToModify) throws PersistenceException {
		scorer.setStates(buildStates(columnsToModify));
		}
	
	public double[] siteScores(int i) throws PersistenceException {
		Vector parent = scorer.stateOf(i);
		// Here i is a node index; the node's state is combined with its right state before the
		// per-site likelihoods are taken.
		Vector child = scorer.rightStateOf(i);
		return likelihood.siteLikelihoods(combiner.combine(parent,child));
		}
	
	public double[][] siteMatrices(int i) throws PersistenceException {
		Vector up1 = scorer.stateOf(i);
		Vector up2 = scorer.leftStateOf(i);
		// Uses the node's left state and the node's own transform, so transforms is indexed by
		// node like the tree.
		return likelihood.derivatives(up1,up2,transforms[i],combiner);
		}
	
	private PhyloTree tree;
	private Alignment alignment;
	private Map<String,Integer> sequenceIndex;
	private ResidueCalculator residueCalculator;
	private StateOperator[] transforms;
	private VectorOperator combiner;
	private LikelihoodFunction likelihood;
	private TreeScorer scorer;	

	}
