/*
 * An info provider that supplies a graph component and its label, with a narrowed model type.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import java.awt.Component;

public interface GraphInfoProvider extends InfoProvider
{

	@Override
	GraphInfoProviderModel getInfoProviderModel();
	
	Component getGraphComponent();
	
	String getGraphLabel();

}
