package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.free.workbench.WorkbenchManager;

/**
 * Abstract extension of AbstractPlotInfoProvider. This class implements the basic
 * functionality for visualizing the data in a GraphPanel over sequences. 
 * 
 * 
 * @param <T>
 */

public abstract class AbstractSequencePlotInfoProvider<T extends AbstractSequencePlotInfoProviderModel> extends AbstractPlotInfoProvider<T> implements SequencePlotInfoProvider, SequenceColorInfoProvider {

	/**
	 * Constructs a new SequencePlotInfoProvider.
	 * 
	 * 
	 * @param manager
	 * @param infoProviderModel
	 *            the InfoProviderModel holding the information of the plot.
	 */
	public AbstractSequencePlotInfoProvider(final WorkbenchManager manager, final T infoProviderModel) {
		// The reload wiring and graph panel are built by AbstractPlotInfoProvider.
		super(manager, infoProviderModel);
	}

	/**
	 * Returns the name given to the GraphComponent.
	 * 
	 * @return "Graph"
	 */
	@Override
	public String getGraphLabel() { 
		// The label shown for the graph component; subclasses can override it.
		return "Graph";
	}
}
