/*
 * Insertion positions model for a cluster track that shows no insertions. Its provider is the
 * shared one that yields none, it has no state to save or restore and no properties or id, and any
 * property change is reported as needing revalidation.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProviderTools;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.InsertionPositionsModel;

class EmptyInsertionPositionsModel implements InsertionPositionsModel
{

	final SequenceClusterViewModelProvider viewModelProvider;
	
	EmptyInsertionPositionsModel(SequenceClusterViewModelProvider viewModelProvider)
	{
		this.viewModelProvider = viewModelProvider;
	}
	
	@Override
	public State save()
	{
		return null;
	}

	
	@Override
	public void load(State state)
	{
	}

	
	@Override
	public Properties getProperties()
	{
		return null;
	}

	
	@Override
	public String getId()
	{
		return null;
	}
	
	@Override
	public EffectOfChange getEffectOfChange(Property<?> property)
	{
		return EffectOfChange.REVALIDATE;
	}
	
	@Override
	public InsertionPositionProvider getInsertionPositionProvider()
	{
		// Same provider the renderer configuration returns, so both agree there are no insertions.
		return InsertionPositionProviderTools.getNothingInsertionProvider();
	}
}
