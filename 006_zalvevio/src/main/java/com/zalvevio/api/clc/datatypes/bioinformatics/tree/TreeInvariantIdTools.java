package com.zalvevio.api.clc.datatypes.bioinformatics.tree;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;

public class TreeInvariantIdTools {

	private static final String KEY_INVARIANT_ID = "invariantNodeId";
	
    private TreeInvariantIdTools() {}        

	private static void checkNodeHaveSeq(PhyloNode node) {
		if (node.getSeq() == null) 
			throw new IllegalArgumentException("Only nodes with attached sequences can have invariant ids");
		
	}
		
	/**
	 * Tells if a node have an invariant id
	 * @param node
	 * @return true or false
	 */
	public static boolean hasInvariantId (PhyloNode node) {
		checkNodeHaveSeq(node);
		return node.getSeq().hasAnnotation(KEY_INVARIANT_ID);
	}
	
	/**
	 * Gets the invariant id of a node
	 * @param node
	 * @return the invariant id, or null if it does not have one
	 */
	public static Integer getInvariantId (PhyloNode node) {
		checkNodeHaveSeq(node);
		return (Integer)node.getSeq().getAnnotation(KEY_INVARIANT_ID);
	}
	
	/**
	 * Sets the invariant id of a node
	 * @param node
	 * @param invariantId
	 */
	public static void setInvariantId (PhyloNode node, int invariantId) {
		checkNodeHaveSeq(node);
		// Any previous id is removed before the new one is added.
		if (hasInvariantId(node))
			node.getSeq().removeAnnotation(KEY_INVARIANT_ID);
		node.getSeq().addAnnotation(KEY_INVARIANT_ID, invariantId);
	}
	
	/**
	 * Get a node from an invariant id
	 * @param invariantId
	 * @param tree
	 * @return the node with the id, or null if it does not exist in the tree
	 */
	public static PhyloNode getNodeByInvariantId (int invariantId, PhyloTree tree) {
		// Only nodes reachable from the root are visited, and each must have a sequence. With
		// duplicate ids, the first node in depth-first order wins.
		for (PhyloNode n: IteratorTools.foreach(PhyloTools.depthFirstIterator(tree.getRoot()))) {
			Integer id = (Integer)n.getSeq().getAnnotation(KEY_INVARIANT_ID);
			if (id != null && id == invariantId) {
				return n;
			}
		}
		return null;
	}

	/**
	 * Assigns invariant ids to all nodes in the specified phylogenetic tree
	 * that have sequence objects assigned to them
	 * @param tree the phylogenetic tree to assign invariant ids to
	 */
	public static void setInvariantIds(PhyloTree tree) {
		// Ids must be non-negative, since BitSet rejects negative indexes. The first pass changes
		// nothing, so a node without a sequence throws before any id is written.
		PhyloNode root = tree.getRoot();
		int maxInvariantId = 0;
		boolean foundNodeWithoutInvariantId = false;
		Set<PhyloNode> mustReasignNodes = new HashSet<PhyloNode>();
		
		BitSet idsEncountered = new BitSet();
		for (PhyloNode node:IteratorTools.foreach(PhyloTools.depthFirstIterator(root))) {
			checkNodeHaveSeq(node);
			Integer invariantId = getInvariantId(node);
			if (invariantId != null) {
				// The first node in depth-first order keeps a duplicated id; later holders are
				// reassigned.
				if (idsEncountered.get(invariantId))
					mustReasignNodes.add(node);
				else
					idsEncountered.set(invariantId);
				if (invariantId > maxInvariantId) {
					maxInvariantId = invariantId;
					continue;
				}
			} else {
				foundNodeWithoutInvariantId = true;
				continue;
			}
		}
		// Example: ids 1, 3, 3 and one missing give a maximum of 3; the second 3 becomes 4 and the
		// missing one 5. New ids always count up from the largest seen, so they never collide.
		if (foundNodeWithoutInvariantId || !mustReasignNodes.isEmpty()) {
			// Assigning ids is neither undoable nor a user change: undo is suspended and the
			// earlier dirty flag is restored afterwards.
			tree.startNoUndoBlock();
			tree.undoDisabledStart();
			boolean wasDirty = tree.isDirty();
			for (PhyloNode node:mustReasignNodes) {
				maxInvariantId++;
				setInvariantId(node, maxInvariantId);
			}
			for (PhyloNode node:IteratorTools.foreach(PhyloTools.depthFirstIterator(root))) {
				if (!TreeInvariantIdTools.hasInvariantId(node)) {
					maxInvariantId++;
					TreeInvariantIdTools.setInvariantId(node, maxInvariantId);
				}
			}
			tree.endNoUndoBlock();
			tree.undoDisabledEnd();
			tree.setDirty(wasDirty);
		}
	}
	
}
