/*
 * Supplies the cluster's current active sequence on demand, reading it through the block node's
 * canvas at each call instead of storing one.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceProvider;

class ActiveSequenceProvider implements SequenceProvider
{

	final SequenceClusterBlockNode blockNode;
	
	ActiveSequenceProvider(SequenceClusterBlockNode blockNode)
	{
		this.blockNode = blockNode;
	}
	@Override
	public Sequence getSequence()
	{
		return blockNode.clusterModel.getCluster().getActiveSequence();
	}
}
