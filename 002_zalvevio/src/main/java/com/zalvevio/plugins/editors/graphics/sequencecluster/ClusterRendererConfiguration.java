/*
 * Renderer configuration that hands the packed track renderer the same line and letter position
 * providers the block node uses, so the track is placed with the same providers as the block's
 * other rows. Its insertion provider reports no insertions.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProviderTools;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;

class ClusterRendererConfiguration implements RendererConfiguration
{

	final SequenceClusterBlockNode blockNode;
	
	ClusterRendererConfiguration(SequenceClusterBlockNode blockNode)
	{
		this.blockNode = blockNode;
	}

	@Override
	public PositionProvider getLinePositionProvider()
	{
		return blockNode.linePositionProvider;
	}

	
	@Override
	public PositionProvider getLetterPositionProvider()
	{
		return blockNode.letterPositionProvider;
	}

	@Override
	public InsertionPositionProvider getInsertionPositionProvider()
	{
		return InsertionPositionProviderTools.getNothingInsertionProvider();
	}
}
