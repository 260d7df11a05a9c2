package com.zalvevio.api.clc.graphics.ma;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.api.clc.graphics.common.ContinuousAxisPlotFrameNode;
import com.zalvevio.api.clc.graphics.framework.AbstractPlotFrameNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotContentNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.graph.MultiplePointOverlayNode;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.clc.graphics.graph.PlotSettings;
import com.zalvevio.api.clc.graphics.graph.PointNode;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSettingWithDot;
import com.zalvevio.api.clc.graphics.graph.ToolTipCallback;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link com.zalvevio.api.clc.graphics.graph.AbstractPlotDrawingNodesProvider} for a {@link MAScatterPlotAccessor}.
 */
public class MAScatterPlotDrawingNodesProvider extends AbstractPlotDrawingNodesProvider<MAScatterPlotDrawingNodesProvider.MAScatterPlotDrawingNodesProviderEnvironment> {
	
	public MAScatterPlotDrawingNodesProvider(MAScatterPlotDrawingNodesProviderEnvironment environment){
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
			protected ChildDrawingNode getOverlay(ChildDrawingNode[] plots) {
				List<PointNode> nodes = new ArrayList<PointNode>();
				for(ChildDrawingNode n: plots){
					// The cast holds because getPlot below always returns a PointNode.
					nodes.add((PointNode)n);
				}
				return new MultiplePointOverlayNode(nodes, MAScatterPlotDrawingNodesProvider.this.environment);
			}

			@Override
			protected ChildDrawingNode getPlot(int index) {
				MAScatterPlotAccessor masp = (MAScatterPlotAccessor)plotAccessor;
				final DataSeries ds = masp.getSeries(index);
				// Names are looked up by point index, so the array must be at least as long as the
				// series.
				final String[] tooltips = masp.getDataPointNames();
				PlotSettings plotSettings = MAScatterPlotDrawingNodesProvider.this.environment.getPlotSettings();
				SinglePlotSettingWithDot plotSetting = MAScatterPlotDrawingNodesProvider.this.environment.getSinglePlotSetting(index);
				final AxisRange horRange = plotSettings.getHorRange();
				final AxisRange verRange = plotSettings.getVerRange();

				PointNode pn = new PointNode(ds, horRange, verRange, plotSetting) {
					/**
					 * Overrides the step behaviour, to ensure that all points are drawn
					 * on the plot canvas, regardless of scaleX;
					 * 
					 * @see com.zalvevio.api.clc.graphics.graph.PointNode#getXStep(int, double)
					 */
					@Override
					protected int getXStep(int dataSeriesLength, double scaleX) {
						// Step 1 visits every point; draw skips repeats within a pixel instead of
						// thinning by scale.
						return 1;
					}

					@Override
					public String getToolTip(int pointIndex) {
						// With no names the tooltip is just the formatted x and y; otherwise it
						// reads "name : " followed by them.
						return 	(tooltips==null?"":tooltips[pointIndex] + " : ")
								+ super.getFormattedXandY(pointIndex);
					}

					/**
					 * Avoid drawing multiple items in the same pixel location.
					 * Points outside axisAdjustedVerRange are skipped.
					 */
					@Override
					protected void draw(Graphics2D g2d, int step, int firstVisible,
										int lastVisible) {
						// DotType NONE draws nothing, so the whole loop is skipped.
						DotType dotType = plotSetting.getDotType();
						if(dotType != DotType.NONE){
							AffineTransform transformToBeResettedTo = g2d.getTransform();
							g2d.setColor(plotSetting.getColor());
							int skipped = 0;
							int drawn = 0;
	
							// Records which rounded y pixels are already taken in the current x
							// pixel column; 512 is only a starting size and grows on demand.
							int lastRoundedX = -1;
							int maxTy = 512;
							boolean[] roundedYValuesForLastRoundedX = new boolean[maxTy];
							for (int i = firstVisible; i <= lastVisible; i += step) {
								double y = dataSeries.getY(i);
								
								// The negated comparisons let a NaN y through here; a non-finite
								// ty then drops it below.
								if (axisAdjustedVerRange==null || (!(y < axisAdjustedVerRange.getMin()) && !(axisAdjustedVerRange.getMax() < y))) {
									double tx = getDrawXForDataSeriesX(dataSeries.getX(i));
									double ty = getDrawYForDataSeriesY(y);
									if (Double.isFinite(ty)) {
										//Data points outside the Y range should not cause array index out of bounds:
										if (maxTy - 1 > (int) ty) {
											// Only points that follow each other in the same x
											// column are deduplicated; returning to an earlier
											// column draws again.
											if ((int)tx == lastRoundedX) {
												//Skip if a point has been drawn in the pixel for the same x and y value--points may have different x values 
												//but still be drawn in the same pixel (as indicated by the tx variable):
												if (roundedYValuesForLastRoundedX[(int)ty]) {
													skipped++;
													continue;
												}
											} else {
												//Reset if x value has changed:
												roundedYValuesForLastRoundedX = new boolean[maxTy];
											}
										} else {
											// Double the array size to ensure no array index out of bounds later when rounded ty > maxTy: 
											maxTy = Math.max((maxTy * 2), ((int) ty + 1));
											// Example: with maxTy 512 and ty 700.4 the size
											// becomes max(1024, 701) = 1024. The branch is also
											// taken at ty 511, and the new array forgets the
											// current column's marks.
											roundedYValuesForLastRoundedX = new boolean[maxTy];
										}
										// Marks the pixel before drawing so later points in the
										// same column and row are skipped.
										roundedYValuesForLastRoundedX[(int)ty] = true;
										drawn++;
										lastRoundedX = (int)tx;
										// Translate for each point, then restore the saved
										// transform so offsets never add up across points.
										g2d.translate(tx, ty);
										dotType.draw(g2d);
										g2d.setTransform(transformToBeResettedTo);
									}
								}
							}
						}
					}
				};
				return pn;
			}
		};
	}
	
	/**
	 * Narrows getSinglePlotSetting to SinglePlotSettingWithDot, which draw needs for the dot type
	 * and color.
	 */
	public static interface MAScatterPlotDrawingNodesProviderEnvironment extends PlotDrawingNodesProviderEnvironment, ToolTipCallback {
		
		@Override
		public SinglePlotSettingWithDot getSinglePlotSetting(int index);
		
	}
	
}
