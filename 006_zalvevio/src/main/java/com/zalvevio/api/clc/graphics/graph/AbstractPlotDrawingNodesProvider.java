package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.graphics.framework.AbstractPlotFrameNode;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;

/**
 * This class can be subclassed to provide the drawing nodes for a {@link PlotAccessor}.
 */
public abstract class AbstractPlotDrawingNodesProvider<E extends AbstractPlotDrawingNodesProvider.PlotDrawingNodesProviderEnvironment> implements PlotDrawingNodesProvider {
	/**
	 * This environment supplies the plot settings and is shared by every node the subclass
	 * creates.
	 */
	protected final E environment;

	public AbstractPlotDrawingNodesProvider(E environment) {
		this.environment = environment;
	}

	/**
	 * Returns the drawing nodes that should be added in order to visualize the given data.
	 * 
	 * @param plotAccessor which plots to visualize
	 * @return the drawing nodes that should be added in order to visualize the given data
	 */
	@Override
	public RootDrawingNode[] getGraphics(PlotAccessor plotAccessor) {
		// The frame comes first because the content node takes the frame's axes in its
		// constructor.
		AbstractPlotFrameNode frameNode = createFrameNode(plotAccessor);
		// Stretching is switched off for all three returned nodes.
		boolean acceptsStretching = false;
		// The frame is redrawn before the content node is created and reads its axes.
		frameNode.redraw();
		frameNode.setAcceptsStretching(acceptsStretching);

		AbstractPlotContentNode contentNode = createContentNode(frameNode, plotAccessor);
		contentNode.setAcceptsStretching(acceptsStretching);
		// Content is redrawn only after stretching is set, so its size is computed under that
		// setting.
		contentNode.redraw();

		PlotSettings plotSettings = environment.getPlotSettings();
		RootDrawingNode overlayNode = createOverlayNode(frameNode, plotSettings);
		overlayNode.setAcceptsStretching(acceptsStretching);

		// Callers receive the nodes in the order frame, content, overlay.
		RootDrawingNode rdns[] = {frameNode, contentNode, overlayNode};
		return rdns;
	}

	/**
	 * Creates the node responsible for the frame of the plot.
	 * Typically this includes the axes.
	 * 
	 * @param plotAccessor which plot to visualize
	 * @return the node responsible for the frame of the plot
	 */
	public abstract AbstractPlotFrameNode createFrameNode(PlotAccessor plotAccessor);

	/**
	 * Create the node responsible for rendering the actual plots.
	 * 
	 * @param frameNode drawing node responsible for the axes/frame of the plot
	 * @param plotAccessor which plot to visualize
	 * @return the node responsible for rendering the actual plots
	 */
	public abstract AbstractPlotContentNode createContentNode(AbstractPlotFrameNode frameNode, PlotAccessor plotAccessor);

	/**
	 * Creates the node responsible for the plot overlay.
	 * Default implementation is the {@link DefaultPlotOverlayNode}.
	 * 
	 * @param frameNode drawing node responsible for the axes/frame of the plot
	 * @param plotSettings which plot settings to use
	 * @return the  node responsible for the plot overlay
	 */
	public RootDrawingNode createOverlayNode(AbstractPlotFrameNode frameNode, PlotSettings plotSettings) {
		return new DefaultPlotOverlayNode(frameNode, plotSettings);
	}

	/**
	 * API for the PlotDrawingNodesProviderEnvironment
	 */
	public interface PlotDrawingNodesProviderEnvironment extends AbstractPlotFrameNode.PlotFrameNodeEnvironment, AxisNode.AxisNodeEnvironment, AbstractPlotContentNode.PlotContentNodeEnvironment, PointNode.PointNodeEnvironment {
	}

}
