/*
 * Rendering context that forwards everything to the wrapped context except revalidation.
 * Revalidation is routed to the block node as a size change with no particular child, so the
 * layout helper and size tracker are both notified.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.DelegatingActiveRenderingContext;

class ClusterRenderingContext extends DelegatingActiveRenderingContext
{

	final SequenceClusterBlockNode blockNode;
	
	ClusterRenderingContext(SequenceClusterBlockNode blockNode, ActiveRenderingContext context)
	{
		super(context);
		this.blockNode = blockNode;
	}

	
	@Override
	public void revalidate()
	{
		blockNode.sizeOfChildChanged(null);
	}
}
