/*
 * Builds the drawing tree for a histogram plot on a continuous-axis frame. The content node turns
 * each non-empty interval into a rectangle outline drawn as a BoxPlotNode, and collects all of
 * them into one CompoundGraphContentNode. Bars are clipped to the environment's horizontal maximum
 * and vertical maximum. Every bar reads its axis ranges and its style from the shared environment.
 */
package com.zalvevio.main.base.data.experiment.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.graphics.common.ContinuousAxisPlotFrameNode;
import com.zalvevio.api.clc.graphics.framework.AbstractPlotFrameNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotContentNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.graph.CompoundGraphContentNode;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.clc.graphics.graph.PlotSettings;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSettingWithDot;
import com.zalvevio.api.clc.graphics.graph.boxplot.BoxPlotNode;
import com.zalvevio.api.clc.math.basicstats.HistogramPlotAccessor;

import java.util.ArrayList;
import java.util.List;

public class HistogramPlotDrawingNodesProvider extends AbstractPlotDrawingNodesProvider<HistogramPlotDrawingNodesProvider.HistogramPlotDrawingNodesProviderEnvironment>{

	public HistogramPlotDrawingNodesProvider(HistogramPlotDrawingNodesProviderEnvironment environment) {
		super(environment);
	}

    @Override
    public AbstractPlotFrameNode createFrameNode(PlotAccessor plotAccessor) {
			return new ContinuousAxisPlotFrameNode(environment, plotAccessor);
    }

    @Override
    public AbstractPlotContentNode createContentNode(AbstractPlotFrameNode frameNode, PlotAccessor plotAccessor) {
			return new AbstractPlotContentNode(plotAccessor, environment, frameNode) {

				@Override
				protected ChildDrawingNode getPlot(int index) {
					// The cast requires the accessor to be a HistogramPlotAccessor; any other
					// accessor throws a ClassCastException here.
					HistogramPlotAccessor hist = (HistogramPlotAccessor) plotAccessor;
					PlotSettings plotSettings = HistogramPlotDrawingNodesProvider.this.environment.getPlotSettings();
					List<ChildDrawingNode> nodes = new ArrayList<ChildDrawingNode>();
					int[] barCounts = hist.getBarCounts();
					// breaks[i + 1] is read for every counted bar, so the break array must hold at
					// least one entry more than barCounts.
					double[] breaks = hist.getBreakPoints();
					
					for (int i = 0; i < barCounts.length; i++) {
						if (barCounts[i] < 1)
							continue; // skip empty intervals
					
						AxisRange horRange = plotSettings.getHorRange();						
						// Only the range maximum is checked, so bars that lie left of the
						// horizontal minimum are added unchanged. Example with maximum 12, breaks
						// {0,5,10,15} and counts {3,0,2}: bar 0 is drawn over 0..5, bar 1 is
						// skipped as empty, and bar 2 starts below 12 but ends at 15, so it is cut
						// to 10..12.
						if (breaks[i] >= horRange.getMax())
							continue; // skip intervals starting at or beyond the range maximum
						else if (breaks[i + 1] < horRange.getMax())
							nodes.add( getHistogramBar(barCounts[i], breaks[i], breaks[i + 1])); // interval inside range
						else
							nodes.add( getHistogramBar(barCounts[i], breaks[i], Math.min(breaks[i + 1], horRange.getMax()))); // some cut off at right end
					}
					
					return new CompoundGraphContentNode(nodes);
				}


				private ChildDrawingNode getHistogramBar(int count, double leftBreak, double rightBreak) {
					PlotSettings plotSettings = HistogramPlotDrawingNodesProvider.this.environment.getPlotSettings();
					double y1 = 0;
					double y2 = count;
					AxisRange horRange = plotSettings.getHorRange();
					AxisRange verRange = plotSettings.getVerRange();
					
					// cut off the bar at the vertical maximum
					y2 = Math.min(y2, verRange.getMax());
					
					// The corners run bottom-left, top-left, top-right, bottom-right, which gives
					// the outline of the bar as a rectangle from the x axis up to its height.
					double[] xvals = new double[] {leftBreak, leftBreak, rightBreak, rightBreak};
					double[] yvals = new double[] {y1, y2, y2, y1};
					DataSeries ds = new DataSeries("", "", "", xvals, yvals);
					// Index 0 is used for every bar, so the whole histogram shares one colour and
					// one dot style.
					SinglePlotSettingWithDot plotSetting = HistogramPlotDrawingNodesProvider.this.environment.getSinglePlotSetting(0);
					return new BoxPlotNode(ds, horRange, verRange, plotSetting);
				}
    	};
    }





	/**
	 * Narrows the inherited environment so getSinglePlotSetting returns a
	 * SinglePlotSettingWithDot, which the BoxPlotNode for each bar requires.
	 */
	public interface HistogramPlotDrawingNodesProviderEnvironment extends PlotDrawingNodesProviderEnvironment {

		@Override
		public SinglePlotSettingWithDot getSinglePlotSetting(int imageIndex);
		

	};
}
