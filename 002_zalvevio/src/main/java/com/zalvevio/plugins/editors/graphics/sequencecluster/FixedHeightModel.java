/*
 * Height model with one fixed height. Current, minimum and maximum all return the value given at
 * construction, so the track cannot be resized, and it exposes no editable properties.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.AbstractHeightModel;

class FixedHeightModel extends AbstractHeightModel
{

	final double height;
	final SequenceClusterViewModelProvider viewModelProvider;
	
	FixedHeightModel(SequenceClusterViewModelProvider viewModelProvider, double height)
	{
		this.viewModelProvider = viewModelProvider;
		this.height = height;
	}
	
	@Override
	public double getHeight()
	{
		return height;
	}
	
	@Override
	public double getMinHeight()
	{
		return height;
	}
	
	@Override
	public double getMaxHeight()
	{
		return height;
	}

	
	@Override
	public Properties getProperties()
	{
		return Properties.create();
	}
}
