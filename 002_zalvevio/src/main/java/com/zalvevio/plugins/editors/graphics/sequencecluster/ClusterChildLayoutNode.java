/*
 * Alignment child node that builds one cluster row per index. The part locator maps the index to a
 * sequence part, and a row view is created for that part with the block's position providers,
 * given this node's current scale and laid out. Size changes travel up to the owning block node,
 * which updates its layout helper and then its own size tracker.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.plugins.editors.graphics.alignment.AbstractSequenceIndexNode;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentChildNode;

class ClusterChildLayoutNode extends AlignmentChildNode
{

	final PositionProvider childLetterPositionProvider;
	final PositionProvider childLinePositionProvider;
	final boolean ensureExactSize;
	final SequenceClusterLayout.PartLocator indexer;
	final SequenceClusterBlockNode blockNode;
	
	ClusterChildLayoutNode(SequenceClusterBlockNode blockNode, boolean synchronous, int index, int maxSize, PositionProvider letterPositionProvider, PositionProvider linePositionProvider, SequenceClusterLayout.PartLocator indexer, boolean ensureExactSize)
	{
		super(synchronous, index, maxSize);
		this.blockNode = blockNode;
		this.childLetterPositionProvider = letterPositionProvider;
		this.childLinePositionProvider = linePositionProvider;
		this.indexer = indexer;
		this.ensureExactSize = ensureExactSize;
	}

	
	@Override
	protected SequentialChildNode createChild(int index)
	{
		AbstractSequenceIndexNode seqNode = new ClusterAlignmentFactory
		(
			childLetterPositionProvider, 
			childLinePositionProvider, 
			blockNode.editor3, 
			blockNode.clusterModel, 
			indexer.partAt(index), 
			this
		);
		// Scale must be copied before layout, since the layout uses the present scaling.
		seqNode.setScale(this.scaleX, this.scaleY);
		seqNode.doLayoutWithPresentScaling(ensureExactSize);
		return seqNode;
	}

	
	@Override
	protected void updateParentSize()
	{
		// Size changes are dropped while the editor is not valid, so no relayout runs against it.
		if(!blockNode.editor3.isValid())
		{
			return;
		}
		blockNode.sizeOfChildChanged(this);
	}

	
	@Override
	protected void layoutChild(SequentialChildNode child)
	{
		((AbstractSequenceIndexNode)child).doLayoutWithPresentScaling(ensureExactSize);
	}
}
