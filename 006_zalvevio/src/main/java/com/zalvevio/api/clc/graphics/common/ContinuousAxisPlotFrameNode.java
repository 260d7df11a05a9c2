package com.zalvevio.api.clc.graphics.common;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.graphics.framework.AbstractPlotFrameNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.graph.AxisNode;
import com.zalvevio.api.clc.graphics.graph.ContinuousAxisNode;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.clc.graphics.graph.PlotSettings;

/**
 * An {@link AbstractPlotFrameNode} with axes as {@link ContinuousAxisNode}s.
 */
public class ContinuousAxisPlotFrameNode extends AbstractPlotFrameNode
{
	/**
	 * This axis node environment
	 */
	private final AxisNode.AxisNodeEnvironment axisNodeEnvironment;
	
	/**
	 * The plot
	 */
	private final PlotAccessor plotAccessor;
	
	/**
	 * The plot settings
	 */
	private final PlotSettings plotSettings;

	/**
	 * Create a new ContinuousAxisPlotFrameNode
	 * 
	 * @param plotFrameNodeEnvironment the environment of this plot frame node
	 * @param axisNodeEnvironment the environment of this axis node
	 * @param plotAccessor the Plot
	 */
	public ContinuousAxisPlotFrameNode(final AbstractPlotFrameNode.PlotFrameNodeEnvironment plotFrameNodeEnvironment,
	                                   final AxisNode.AxisNodeEnvironment axisNodeEnvironment,
	                                   final PlotAccessor plotAccessor)
	{
		super(plotFrameNodeEnvironment, plotAccessor);
		this.axisNodeEnvironment = axisNodeEnvironment;
		this.plotAccessor = plotAccessor;
		// The settings object is kept, not its ranges, so each axis creation below reads the range
		// current at that moment.
		plotSettings = axisNodeEnvironment.getPlotSettings();
	}

	/**
	 * Create a new ContinuousAxisPlotFrameNode
	 * 
	 * @param plotDrawingNodesProviderEnvironment the environment of this axis node and this plot frame node
	 * @param plot the Plot
	 */
	public ContinuousAxisPlotFrameNode(final AbstractPlotDrawingNodesProvider.PlotDrawingNodesProviderEnvironment plotDrawingNodesProviderEnvironment,
	                                   final PlotAccessor plot)
	{
		// The provider environment serves as both the plot frame environment and the axis
		// environment, so its type must implement both.
		this(plotDrawingNodesProviderEnvironment, plotDrawingNodesProviderEnvironment, plot);
	}

	/**
	 * Creates a horizontal {@link ContinuousAxisNode}
	 */
	@Override
	protected AxisNode createHorizontalAxisNode()
	{
		final AxisRange horRange = plotSettings.getHorRange();
		// Only the min and max come from the settings range. The axis receives the range that
		// createNonEmptyRange builds from them, never the settings object itself.
		final AxisRange horRangeNonEmpty = AxisRange.createNonEmptyRange(horRange.getMin(), horRange.getMax());
		// true selects the horizontal orientation; createVerticalAxisNode passes false with the
		// vertical range.
		return new ContinuousAxisNode(plotAccessor, true, axisNodeEnvironment, horRangeNonEmpty);
	}

	/**
	 * Creates a vertical {@link ContinuousAxisNode}
	 */
	@Override
	protected AxisNode createVerticalAxisNode()
	{
		final AxisRange verRange = plotSettings.getVerRange();
		final AxisRange verRangeNonEmpty = AxisRange.createNonEmptyRange(verRange.getMin(), verRange.getMax());
		return new ContinuousAxisNode(plotAccessor, false, axisNodeEnvironment, verRangeNonEmpty);
	}
}
