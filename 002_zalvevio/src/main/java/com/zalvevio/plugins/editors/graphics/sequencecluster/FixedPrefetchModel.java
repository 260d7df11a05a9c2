/*
 * Prefetch model whose prefetch grows linearly with the granularity level.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractPrefetchModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;

class FixedPrefetchModel extends AbstractPrefetchModel
{

	final SequenceClusterViewModelProvider viewModelProvider;
	
	FixedPrefetchModel(SequenceClusterViewModelProvider viewModelProvider)
	{
		this.viewModelProvider = viewModelProvider;
	}
	
	@Override
	public int getPrefetch(Granularity granularity)
	{
		// For example, level 3 yields 300 and level 0 yields 0.
		return granularity.level * 100;
	}
}
