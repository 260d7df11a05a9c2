/*
 * Gives tree nodes stable integer ids, stored as an Integer annotation on each node's sequence,
 * and looks nodes up by those ids. Reading or setting an id requires the node to have a sequence
 * and throws IllegalArgumentException otherwise. setInvariantIds fills in ids for nodes that lack
 * one, numbering them above the highest id already in the tree.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.tree;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

public class TreeInvariantIdTools
{
	private final static String KEY_INVARIANT_ID = "invariantNodeId";

	private TreeInvariantIdTools()
	{
	}

	public static boolean hasInvariantId(final PhyloNode node)
	{
		checkNodeHaveSeq(node);
		return node.getSeq().hasAnnotation(KEY_INVARIANT_ID);
	}

	public static Integer getInvariantId(final PhyloNode node)
	{
		checkNodeHaveSeq(node);
		return (Integer) node.getSeq().getAnnotation(KEY_INVARIANT_ID);
	}

	/**
	 * Any existing annotation is removed before the new one is added, so an existing id is
	 * replaced.
	 */
	public static void setInvariantId(final PhyloNode node, final int id)
	{
		checkNodeHaveSeq(node);
		if(hasInvariantId(node))
		{
			node.getSeq().removeAnnotation(KEY_INVARIANT_ID);
		}
		node.getSeq().addAnnotation(KEY_INVARIANT_ID, id);
	}

	/**
	 * Walks depth-first from the root and returns the first node whose id matches, or null when
	 * none matches.
	 */
	public static PhyloNode getNodeByInvariantId(final int id, final PhyloTree tree)
	{
		for(final PhyloNode node : IteratorTools.foreach(PhyloTools.depthFirstIterator(tree.getRoot())))
		{
			final Integer seqId = (Integer) node.getSeq().getAnnotation(KEY_INVARIANT_ID);
			if(seqId != null && seqId.intValue() == id)
			{
				return node;
			}
		}
		return null;
	}

	private final static void checkNodeHaveSeq(final PhyloNode node)
	{
		if(node.getSeq() == null)
		{
			throw new IllegalArgumentException("Only nodes with attached sequences can have invariant ids");
		}
	}

	/*
	If some of the nodes are missing the invariant id we assign those with ids higher than any in the tree.
	*/
	public static void setInvariantIds(final PhyloTree tree)
	{
		// Check if any nodes are missing the invariant id

		final PhyloNode root = tree.getRoot();
		// Starts at 0, so if no node has a positive id the new ids begin at 1.
		int highestId = 0;
		boolean needsId = false;
		for(final PhyloNode node : IteratorTools.foreach(PhyloTools.depthFirstIterator(root)))
		{
			checkNodeHaveSeq(node);
			final Integer id = getInvariantId(node);
			if(id == null)
			{
				needsId = true;
			}
			else
			{
				if(id > highestId)
				{
					highestId = id;
				}
			}
		}

		// When every node already has an id, the tree is left untouched.
		if(!needsId)
		{
			return;
		}

		// If we get here we need to assign ids to the nodes missing one:
		tree.startNoUndoBlock();
		tree.undoDisabledStart();
		final boolean isDirty = tree.isDirty();

		// Missing ids are handed out in depth-first order: with existing ids 3 and 7 and two nodes
		// lacking one, those two nodes get 8 and 9.
		for(final PhyloNode node : IteratorTools.foreach(PhyloTools.depthFirstIterator(root)))
		{
			if(!hasInvariantId(node))
			{
				highestId++;
				setInvariantId(node, highestId);
			}
		}

		tree.endNoUndoBlock();
		tree.undoDisabledEnd();
		tree.setDirty(isDirty);
	}

}
