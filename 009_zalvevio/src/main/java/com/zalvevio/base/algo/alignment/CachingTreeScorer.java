package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.util.HashMap;
import java.util.Map;

public class CachingTreeScorer extends TreeScorer {
	
	/**
	 * Create a tree scorer using a set of transformation matrices, a vector operator
	 * to combine symbol or state vectors and a likelihood function to evaluate the 
	 * parent/daughter node pairs.
	 */
	public CachingTreeScorer(StateOperator[] transform, VectorOperator combiner,
			LikelihoodFunction likelihood) {
		super(transform, combiner, likelihood);
		}
	
	/**
	 * Set the tree that will be scored. This initializes the caching structures.
	 */
	@Override
	public void setTree(PhyloTree tree) {
		super.setTree(tree);
		int nodeCount = tree.getNodeCount();
		caches = (Map<Owner,Vector>[])new HashMap[nodeCount];
		for (int i=0;i<nodeCount;i++) {
			caches[i] = new HashMap<Owner, Vector>();
			}
		}
	
	/**
	 * Clear all existing caches without changing any other states
	 *
	 */
	public void clearCaches() {
		int nodeCount = caches.length;
		for (int i=0;i<nodeCount;i++) {
			caches[i].clear();
			}
		}
	
	/**
	 * Clears caches of all nodes on path from the specified node to the root node.
	 */
	public void invalidate(PhyloNode node) {
		caches[node.getId()].clear();
		PhyloNode parent = node.getParent();
		if (parent != null) {
			invalidate(parent);
			}
		}
	
	/**
	 * Set the owners array, indexed by node id.
	 */
	public void setOwners(Owner[] owners) {
		this.owners = owners;
		}
	
	/**
	 * Compute a node state. If a node is associated with an owner and the cache
	 * is valid for this state, then the location where the state is stored will be 
	 * overwritten with the cached vector. Otherwise, the vector will be computed
	 * as an ordinary node and placed in the cache under the node's owner.
	 */
	@Override
	public void computeNode(PhyloNode node,Vector[] childStates) {
		int nodeId = node.getId();
		Owner owner = owners[nodeId];
		if (owner == null) {
			super.computeNode(node,childStates);
		} else {
			Vector vector = caches[nodeId].get(owners[nodeId]);
			if (vector != null) {
				nodeStates[nodeId].copyFrom(vector);
				return;
			} else {
				super.computeNode(node,childStates);
				}
			}
		
		if (owners[nodeId] != null) {
			caches[nodeId].put(owners[nodeId],this.nodeStates[nodeId].copy());
			}
		}
	
	protected Owner[] owners;
	protected Map<Owner, Vector>[] caches;

	}
