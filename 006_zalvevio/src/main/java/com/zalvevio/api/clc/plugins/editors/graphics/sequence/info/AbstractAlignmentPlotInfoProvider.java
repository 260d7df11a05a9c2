/*
 * Base for alignment plot providers that reuse the generic plot provider with its model and add
 * the alignment color and plot roles, labelling their graph control "Graph".
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.free.workbench.WorkbenchManager;

public abstract class AbstractAlignmentPlotInfoProvider<T extends AbstractAlignmentPlotInfoProviderModel> extends AbstractPlotInfoProvider<T> implements
		AlignmentColorInfoProvider, AlignmentPlotInfoProvider {
	
	public AbstractAlignmentPlotInfoProvider(WorkbenchManager manager, T infoProviderModel) {
		super(manager, infoProviderModel);
	}

	@Override
	public String getGraphLabel() {
		return "Graph";
	}

}
