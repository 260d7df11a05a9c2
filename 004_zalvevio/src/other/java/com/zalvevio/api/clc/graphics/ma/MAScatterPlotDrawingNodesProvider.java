/*
 * Builds the drawing nodes for an MA scatter plot. The frame gets a continuous horizontal axis and
 * a continuous vertical axis, each bounded by the matching range from the plot settings. The
 * content node makes one point node per series and joins them in a multiple-point overlay. The
 * environment supplies the plot settings and also serves as the tooltip callback for the point
 * nodes. Each series node labels its tooltips with the plot's data point names, and when drawing
 * it skips points that fall on a pixel already drawn in the same pixel column.
 */
package com.zalvevio.api.clc.graphics.ma;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.MAScatterPlot;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.api.clc.graphics.framework.AbstractPlotFrameNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotContentNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.graph.AxisNode;
import com.zalvevio.api.clc.graphics.graph.ContinuousAxisNode;
import com.zalvevio.api.clc.graphics.graph.MultiplePointOverlayNode;
import com.zalvevio.api.clc.graphics.graph.PlotSettings;
import com.zalvevio.api.clc.graphics.graph.PointNode;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSetting;
import com.zalvevio.api.clc.graphics.graph.ToolTipCallback;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

/**
 * @see AbstractPlotFrameNode
 * @see AbstractPlotContentNode
 */
public class MAScatterPlotDrawingNodesProvider extends AbstractPlotDrawingNodesProvider<MAScatterPlotDrawingNodesProvider.MAScatterPlotDrawingNodesProviderEnvironment> {

	/**
	 * Environment for the drawing nodes provider.
	 */
	public static interface MAScatterPlotDrawingNodesProviderEnvironment extends AbstractPlotDrawingNodesProvider.PlotDrawingNodesProviderEnvironment, ToolTipCallback {
	}


	public MAScatterPlotDrawingNodesProvider(MAScatterPlotDrawingNodesProviderEnvironment environment) {
		super(environment);
	}

	@Override
	public AbstractPlotFrameNode createFrameNode(final Plot plot) {
		final PlotSettings plotSettings = environment.getPlotSettings();

		return new AbstractPlotFrameNode(environment, plot) {
			@Override
			protected AxisNode createHorizontalAxisNode() {
				return new ContinuousAxisNode(
						plot, 
						true, 
						MAScatterPlotDrawingNodesProvider.this.environment, 
						plotSettings.getHorRange()
						);
			}

			@Override
			protected AxisNode createVerticalAxisNode() {
				return new ContinuousAxisNode(
						plot, 
						false, 
						MAScatterPlotDrawingNodesProvider.this.environment, 
						plotSettings.getVerRange()
						);
			}
		};
	}

	@Override
	public AbstractPlotContentNode createContentNode(AbstractPlotFrameNode frameNode, final Plot plot) {
		return new AbstractPlotContentNode(plot, environment, frameNode) {
			@Override
			protected ChildDrawingNode getOverlay(ChildDrawingNode[] series) {
				List<PointNode> mlist = new ArrayList<>();
	
				for (ChildDrawingNode series1 : series) {
					// The cast relies on getPlot below returning a PointNode for every series.
					mlist.add((PointNode) series1);
				}
				return new MultiplePointOverlayNode(mlist, MAScatterPlotDrawingNodesProvider.this.environment);
			}

			@Override
			protected ChildDrawingNode getPlot(final int plotIndex) {

				final DataSeries dataSeries = plot.getSeries(plotIndex);
				// The plot must be an MAScatterPlot here or the cast throws; its names array is
				// indexed by data point.
				final String[] tooltips = ((MAScatterPlot) plot).getDataPointNames();
				
				final PlotSettings plotSettings = MAScatterPlotDrawingNodesProvider.this.environment.getPlotSettings();
				final SinglePlotSetting plotSetting = MAScatterPlotDrawingNodesProvider.this.environment.getSinglePlotSetting(plotIndex);
				final AxisRange horRange = plotSettings.getHorRange();
				final AxisRange verRange = plotSettings.getVerRange();
				
				return new PointNode(dataSeries, horRange, verRange, plotSetting, MAScatterPlotDrawingNodesProvider.this.environment) {
					// Returns 1 whatever step and scale are passed in.
					@Override
					protected int getXStep(int step, double scaleX) { return 1; }
					
					@Override public String getToolTip(int i) {
						// Without names the title is empty, so the tooltip is only the formatted X
						// and Y; with names it becomes the name, a colon, then the coordinates.
						String title = tooltips == null ? "" : tooltips[i] + " : ";
						return title + super.getFormattedXandY(i);
					}
					
					@Override
					protected void draw(Graphics2D g, int step, int firstIndex, int lastIndex) {
						final DotType pointType = plotSetting.getDotType();
						if (pointType == DotType.NONE)
							return;
						final AffineTransform at = g.getTransform();
						g.setColor(plotSetting.getDotColor());
						// Overriding the whole method since we want to skip almost overlapping points of the same color
						int skippedCount = 0;
						int drawnCount = 0;
						// previousX is the pixel column of the last drawn point, and occupied
						// marks the rows drawn in that column; only consecutive points in one
						// column are compared, because any column change clears the marks.
						int previousX = -1;
						int size = 512;
						// pixel rows already drawn in the current pixel column
						boolean[] occupied = new boolean[size];
						for (int i = firstIndex; i <= lastIndex; i += step) {
							final double y = dataSeries.getY(i);
							// Points outside the vertical range are dropped before any pixel
							// bookkeeping.
							if (verRange != null && (y < verRange.getMin() || verRange.getMax() < y))
								continue;

							final double drawX = getDrawXForDataSeriesX(dataSeries.getX(i));
							final double drawY = getDrawYForDataSeriesY(y);

							if (!Double.isFinite(drawY)) {
								// out of range - simply skip
								continue;
							} else if (size - 1 <= (int) drawY) {
								// grow the column so that drawY fits
								size = Math.max(size * 2, 1 + (int) drawY);
								// Growing also clears the marks of the current column; for
								// example, size 512 and drawY 700.4 give max(1024, 701) = 1024
								// rows, and the point is then drawn and marked.
								occupied = new boolean[size];
							} else if ((int) drawX == previousX) {
								// A point in an already marked row of the same column would cover
								// a drawn dot, so it is skipped.
								if (occupied[(int) drawY]) {
									skippedCount++;
									continue;
								}
							} else {
								occupied = new boolean[size];
							}
							// Marks and previousX change only for drawn points, so skipped points
							// never move the current column.
							occupied[(int) drawY] = true;
							drawnCount++;
							previousX = (int) drawX;

							// Translates to the point, draws at the origin, then restores the
							// saved transform.
							g.translate(drawX, drawY);
							pointType.draw(g);
							g.setTransform(at);
						}
					}
				};
			}
		};
	}
}
