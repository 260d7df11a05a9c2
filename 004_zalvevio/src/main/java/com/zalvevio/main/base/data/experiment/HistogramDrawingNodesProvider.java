/*
 * Builds the drawing nodes for a histogram plot. The frame has continuous horizontal and vertical
 * axes whose ranges come from the environment's plot settings. The content node turns each
 * non-empty bin into a box node. Bars are clipped to the axis ranges: bins starting at or past the
 * horizontal maximum are dropped, a bin crossing it is cut at the maximum, and bar heights are
 * capped at the vertical maximum.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.graphics.framework.AbstractPlotFrameNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotContentNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.graph.AxisNode;
import com.zalvevio.api.clc.graphics.graph.BoxPlotNode;
import com.zalvevio.api.clc.graphics.graph.CompoundGraphContentNode;
import com.zalvevio.api.clc.graphics.graph.ContinuousAxisNode;
import com.zalvevio.api.clc.graphics.graph.PlotSettings;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSetting;
import com.zalvevio.api.clc.math.basicstats.Histogram;

import java.util.ArrayList;
import java.util.List;

public class HistogramDrawingNodesProvider extends
		AbstractPlotDrawingNodesProvider<HistogramDrawingNodesProvider.DrawingNodesEnvironment> {

	public static interface DrawingNodesEnvironment extends
			AbstractPlotDrawingNodesProvider.PlotDrawingNodesProviderEnvironment {}

	

	public HistogramDrawingNodesProvider(DrawingNodesEnvironment environment) {
		super(environment);
	}

	@Override
	public AbstractPlotFrameNode createFrameNode(final Plot plot) {
		final PlotSettings plotSettings = environment.getPlotSettings();
		return new AbstractPlotFrameNode(environment, plot) {
			@Override
			protected AxisNode createHorizontalAxisNode() {
				return new ContinuousAxisNode(plot,true, environment,plotSettings.getHorRange());
			}
			
			@Override
			protected AxisNode createVerticalAxisNode() {
				return new ContinuousAxisNode(plot, false, environment, plotSettings.getVerRange());
			}
		};
	}

	@Override
	public AbstractPlotContentNode createContentNode(AbstractPlotFrameNode frameNode, final Plot plot) {
		return new AbstractPlotContentNode(plot, environment, frameNode) {

			@Override
			protected ChildDrawingNode getPlot(int index) {
				// The plot handed to this provider must be a Histogram for the cast to succeed;
				// the index argument is not used.
				Histogram histogram = (Histogram) plot;
				PlotSettings plotSettings = environment.getPlotSettings();
				List<ChildDrawingNode> childNodes = new ArrayList<ChildDrawingNode>();
				int[] barHeights = histogram.getBarCounts();
				double[] breakPoints = histogram.getBreakPoints();
				// breakPoints is read at i + 1, so it needs one more entry than barHeights; bin i
				// spans breakPoints[i] to breakPoints[i+1].
				for (int i = 0; i < barHeights.length; i++) {
					// Bins with a zero count produce no node at all.
					if (barHeights[i] >= 1) {
						AxisRange horRange = plotSettings.getHorRange();
						// With a horizontal maximum of 10, bin [4,8] is drawn as it is, bin [8,12]
						// is drawn from 8 to 10, and bin [12,14] is skipped.
						if (breakPoints[i] < horRange.getMax()) {
							
							if (breakPoints[i + 1] < horRange.getMax()) {childNodes.add(createBarNode(barHeights[i],breakPoints[i],breakPoints[i+1]));}
							else
							{childNodes.add(createBarNode(barHeights[i],breakPoints[i],Math.min(breakPoints[i+1], horRange.getMax())));}
						}
					}
				}
				return new CompoundGraphContentNode(childNodes);
			}

			private ChildDrawingNode createBarNode(int barHeight,
					double leftPoint, double rightPoint) {
				PlotSettings plotSettings = environment.getPlotSettings();
				// The four points go bottom-left, top-left, top-right, bottom-right, so the box
				// rises from zero to the count. For example, a count of 7 with a vertical maximum
				// of 5 gives y = {0, 5, 5, 0}.
				double[] y = { 0.0, barHeight, barHeight, 0.0 };

				AxisRange horRange = plotSettings.getHorRange();
				AxisRange verRange = plotSettings.getVerRange();
				double heightLimit = verRange.getMax();

				y[1] = Math.min(y[1], heightLimit);
				y[2] = Math.min(y[2], heightLimit);
				double[] x = { leftPoint, leftPoint, rightPoint, rightPoint };
				DataSeries dataSeries = new DataSeries("","","",x,y);
				// Every bar takes the first single-plot setting, so all bars share one style.
				SinglePlotSetting singlePlotSetting = environment.getSinglePlotSetting(0);
				return new BoxPlotNode(dataSeries, horRange, verRange, singlePlotSetting, environment);
			}

		};
	}

}
